/*
 * Gathers lookups for cost accounting base data: cost dimensions, cost structures, cost business
 * objects, segments, cost items and cost adaptions, plus one bulk update. Most methods build an
 * HRBaseServiceHelper for one entity and apply an array of QFilters. Many of them keep only rows
 * whose enable is "1" and whose status is "C". Results come back as DynamicObject arrays or as
 * maps keyed by the id in string or long form. One method bypasses the ORM and runs a
 * parameterised SQL query on the "hmp" route to map dimensions to the cost structures whose
 * entries reference them.
 */
package kd.hrmp.lcs.business.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 成本基础数据相关查询Helper
 *
 */
public class CostBasaDataHelper {


    private static final Log LOGGER = LogFactory.getLog(CostBasaDataHelper.class);

    /**
     * 根据成本核算维度pkId集合查询对象集合
     * @param primaryKeyValue 成本核算维度id
     * @return 成本核算维度对象集合
     */
    public static DynamicObject[] getDimensionObjArrByPkIdList(Object[] primaryKeyValue){
        // Each id in primaryKeyValue must also pass the enable and status filters. The result can
        // therefore be shorter than the input, and ids with no qualifying row are dropped without
        // error.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_costdimension");
        //启用
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        //已审核
        QFilter auditFilter = new QFilter("status",QCP.equals,"C");

        QFilter idFilter = new QFilter("id", QCP.in,primaryKeyValue);

        String selectProp = "id,name";
        DynamicObject[] dimensionObjArr =
                serviceHelper.query(selectProp, new QFilter[]{idFilter,enableFilter,auditFilter});
        return dimensionObjArr;
    }


    /**
     * 查询所有有效的成本核算维度对象
     *关键信息Map
     * @return （Id-成本核算维度对象Map）
     */
    public static Map<Long,DynamicObject> getDimensionObjMap(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_costdimension");
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");

        QFilter auditFilter = new QFilter("status",QCP.equals,"C");
        String selectProp = "id,name";
        // No id filter here, so this loads every enabled, audited dimension, with only id and name
        // selected.
        DynamicObject[] dimensionObjArr = serviceHelper.query(selectProp,new QFilter[]{enableFilter,auditFilter});

        //Id及名称对象
        Map<Long,DynamicObject> resultMap =  new HashMap<>(dimensionObjArr.length);
        for (int i = 0; i < dimensionObjArr.length; i++) {
            DynamicObject dynamicObject = dimensionObjArr[i];
            // Ids are unique per row, so each put adds a new key rather than overwriting one.
            long id = dynamicObject.getLong("id");
            resultMap.put(id,dynamicObject);
        }
        return resultMap;
    }


    /**
     * 根据成本结构Fid，查询成本结构id和名称的对应关系
     * @param fids 成本结构id集合
     * @return Map<成本结构主键，成本结构名称>
     */
    public static Map<String,String> queryCostStruFidRefName(List<Long> fids){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_coststru");
        // Unlike the dimension queries, no enable or status filter is applied, so disabled or
        // unaudited structures still get a name.
        QFilter idFilter = new QFilter("id", QCP.in, fids);
        DynamicObject[] costStruObjArr = serviceHelper.queryOriginalArray("id,name", new QFilter[]{idFilter});
        //成本结构Fid——name Map
        Map<String,String> costStruFidRefNameMap = new HashMap<>(costStruObjArr.length);
        for (DynamicObject costStruObj : costStruObjArr) {
            // Keys are the id read as a string, so callers must look up with the string form of
            // the long id, e.g. "123", not 123L.
            costStruFidRefNameMap.put(costStruObj.getString("id"),costStruObj.getString("name"));
        }
        return costStruFidRefNameMap;
    }


    /**
     * 查询所有已审核且有效的核算对象
     * @return 核算对象集合（仅含id）
     */
    public static DynamicObject[] getCostBizObjList(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_costbizobj");
        //启用
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        //已审核
        QFilter auditFilter = new QFilter("status",QCP.equals,"C");
        String selectProp = "id";
        // Only id is selected, so callers get lightweight objects that carry just the key.
        DynamicObject[] costBizObjArr =
                serviceHelper.queryOriginalArray(selectProp, new QFilter[]{enableFilter,auditFilter});
        return costBizObjArr;
    }

    /**
     * 查询段集合（不包含id集合列表中的段）
     * @param segementIdList 需排除的段id集合
     * @return 段集合
     */
    public static DynamicObject[] querySegementArr(List<Long> segementIdList){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_segement");
        // The list holds ids to exclude: segments whose id is in segementIdList are removed, and
        // the rest are kept if enabled and audited.
        QFilter idFilter = new QFilter("id", QCP.not_in,segementIdList);
        //启用
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        //已审核
        QFilter auditFilter = new QFilter("status",QCP.equals,"C");
        String selectProp = "id";
        DynamicObject[] segementObjArr =
                serviceHelper.queryOriginalArray(selectProp, new QFilter[]{idFilter,enableFilter,auditFilter},"index");
        return segementObjArr;
    }

    /**
     * 查询段集
     * @return 段集
     */
    public static DynamicObject[] querySegement(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_segement");
        //启用
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        //已审核
        QFilter auditFilter = new QFilter("status",QCP.equals,"C");
        DynamicObject[] segementObjArr =
                serviceHelper.query(new QFilter[]{enableFilter,auditFilter},"index");
        return segementObjArr;
    }


    /**
     * 判断成本设置结果中是否存在该成本结构的数据
     * @param costStruId 成本结构id
     * @return true存在采集结果表数据
     */
    public static boolean isExistCostSetUp(Long costStruId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("pcs_costsetuprst");
        // The filter goes through the costadapter reference to its coststru field, so it matches
        // any setup result whose adapter points at the structure.
        QFilter filter = new QFilter("costadapter.coststru", QCP.equals,costStruId);
        return serviceHelper.isExists(filter);
    }


    /**
     * 判断成本计算配置中是否存在该成本结构的数据
     * @param costStruId 成本结构id
     * @return true成本计算配置表存在该成本结构数据
     */
    public static boolean isExistCostCfg(Long costStruId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("pcs_costcfg");
        // Same reference path as isExistCostSetUp, applied to the cost calculation configuration
        // entity.
        QFilter filter = new QFilter("costadapter.coststru", QCP.equals,costStruId);
        return serviceHelper.isExists(filter);
    }


    /**
     * 根据成本核算分录类型，查询已绑定的薪酬项目id
     * @param bizType 成本核算分录类型
     * @return 薪酬项目id集合
     */
    public static List<Long> getDbSelectedItemsIds(Long bizType){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_costitem");
        //启用
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        //已审核
        QFilter auditFilter = new QFilter("status",QCP.equals,"C");
        //类型
        QFilter bizTypeFilter = new QFilter("costbiztype",QCP.equals,bizType);

        DynamicObject[] costItemObjArr =
                serviceHelper.query("salaryitementry.salaryitem", new QFilter[]{auditFilter,enableFilter,bizTypeFilter});


        List<Long> itemIds = new ArrayList<>(10);
        // Entries are flattened across all matching cost items. A salary item bound under two cost
        // items of this type therefore appears twice in the list.
        for (DynamicObject costItemObj : costItemObjArr) {
            DynamicObjectCollection itemObjColl = costItemObj.getDynamicObjectCollection("salaryitementry");
            itemObjColl.forEach(itemObj ->{
                //薪酬项目Id
                long itemId = itemObj.getLong("salaryitem.id");
                itemIds.add(itemId);
            });
        }
        return itemIds;
    }



    /**
     * 查询引用了成本核算维度的成本结构Fid集合
     * @param dimensionIds 成本核算维度id集合
     * @return (维度id,成本结构id 集合)
     */
    public static Map<String,List<Long>> getRefencedCostStruIds(List<Object> dimensionIds){

        // The IN list is assembled by hand with one placeholder per id, and the ids travel
        // separately in params.
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT FID AS ID,FCOSTDIMENSIONID AS DIMENSIONID FROM T_LCS_COSTSTRUENTRY ");
        sb.append(" WHERE FCOSTDIMENSIONID IN ");
        sb.append('(');
        //维度id以参数占位符传入
        List<Object> params = new ArrayList<>(dimensionIds.size());
        Iterator<Object> fidIterator = dimensionIds.iterator();
        while (fidIterator.hasNext()) {
            Object fid = fidIterator.next();
            sb.append('?');
            // A comma follows every placeholder. For three ids the text becomes "(?,?,?," and the
            // trailing comma is removed below.
            sb.append(',');
            params.add(fid);
        }
        // 没有维度id时不查询，直接返回空结果
        if (params.isEmpty()) {
            // Returning here keeps the deleteCharAt below from removing the opening parenthesis,
            // which would leave an invalid "IN )" clause.
            return new HashMap<>(16);
        }
        // Drops the comma after the last placeholder, so "(?,?,?," becomes "(?,?,?" before the
        // closing parenthesis is added.
        sb.deleteCharAt(sb.length()-1);
        sb.append(')');



        DataSet dataSet = null;
        try {
            // The class name serves as the query's algo key, and params line up one-to-one with
            // the placeholders in the order the iterator returned them.
            dataSet = DB.queryDataSet(CostBasaDataHelper.class.getName(),DBRoute.of("hmp"),sb.toString(),params.toArray());

            Map<String,List<Long>> dimensionIdRefStruIdListMap =new HashMap<>(16);
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while(dataSetIterator.hasNext()){
                Row row = dataSetIterator.next();
                String dimensionId = row.getString("DIMENSIONID");
                // Rows are grouped by dimension id as a string. The first row for a dimension
                // creates its list, and later rows append to that list.
                List<Long> struIdList = dimensionIdRefStruIdListMap.get(dimensionId);
                if(struIdList==null){
                    struIdList = new ArrayList<>(10);
                    dimensionIdRefStruIdListMap.put(dimensionId,struIdList);
                }
                //添加成本结构Id
                struIdList.add(row.getLong("id"));
            }
            return dimensionIdRefStruIdListMap;
        } catch (Exception e) {
            // Any failure during the query or iteration is rethrown as a KDException with the SQL
            // error code, with the cause message formatted under the root locale.
            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format(Locale.ROOT, "Error:%s", e.getMessage())});
        } finally {
            // The finally block closes the DataSet both after the normal return and after an
            // exception. It is null only when queryDataSet itself threw.
            if (dataSet != null) {
                dataSet.close();
            }
        }

    }

    /**
     * 查询系统预置核算对象
     * @return 系统预置核算对象集合
     */
    public static DynamicObject[] getCostBizObjects(){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("lcs_costbizobj");
        QFilter filter = new QFilter("issyspreset", QCP.equals, "1");
        // Results are sorted by index in descending order, and id, name and number are the only
        // fields loaded.
        return helper.query("id, name, number",new QFilter[]{filter},"index desc");
    }


    /**
     * 查询被引用的Cost adaption id 集合
     * @param refencedCostStruIdList 成本结构id集合
     * @return （struID,CostAdaption id 集合）
     */
    public static Map<String,List<Long>> getRefencedCostAdaptionIds(List<Object> refencedCostStruIdList){
        Map<String,List<Long>> struIdRefAdaptionIdListMap = new HashMap<>(16);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_costadaption");
        // Matches adaptions through the coststru reference id, so one query serves every structure
        // in the list.
        QFilter idFilter = new QFilter("coststru.id", QCP.in, refencedCostStruIdList);

        DynamicObject[] costAdaptionObjArr = serviceHelper.query("id,coststru",new QFilter[]{idFilter});
        for (DynamicObject dynamicObject : costAdaptionObjArr) {
            Long costAdaptionId = dynamicObject.getLong("id");
            // The structure id is read as a string and becomes the grouping key, matching the
            // string keys returned by getRefencedCostStruIds.
            String costStruId = dynamicObject.getString("coststru.id");

            List<Long> adaptionIdList = struIdRefAdaptionIdListMap.get(costStruId);
            // A list is created the first time a structure id is seen. Putting the list back after
            // each add keeps the map pointing at the same list that is being filled.
            if(adaptionIdList==null){
                adaptionIdList = new ArrayList<>(10);
            }
            adaptionIdList.add(costAdaptionId);
            struIdRefAdaptionIdListMap.put(costStruId,adaptionIdList);
        }
        return struIdRefAdaptionIdListMap;
    }


    /**
     * 根据成本适配Fid，查询成本适配主键id和名称的对应关系
     * @param fids 成本适配id集合
     * @return Map<成本适配主键，成本适配名称>
     */
    public static Map<String,String> queryCostAdaptionFidRefName(List<Long> fids){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", QCP.in, fids);
        DynamicObject[] costAdaptionObjArr = serviceHelper.queryOriginalArray("id,name", new QFilter[]{idFilter});
        //成本适配Fid——name Map
        Map<String,String> costAdaptionFidRefNameMap = new HashMap<>(costAdaptionObjArr.length);
        for (DynamicObject costAdaptionObj : costAdaptionObjArr) {
            // Keys are the string form of the adaption id, as in queryCostStruFidRefName.
            costAdaptionFidRefNameMap.put(costAdaptionObj.getString("id"),costAdaptionObj.getString("name"));
        }
        return costAdaptionFidRefNameMap;
    }

    /**
     * 批量更新isallowedsplit
     *
     * @param pkIds 核算对象id集合
     * @param isAllowedSplit 是否允许拆分
     */
    public static void updateIsallowedsplit(List<Long> pkIds, Boolean isAllowedSplit) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("lcs_costbizobj");

        QFilter qFilter = new QFilter("id", QCP.in, pkIds);
        // Only isallowedsplit is loaded, which is the one field this method changes. Ids with no
        // matching row are skipped, and an empty pkIds list updates nothing.
        DynamicObject[] costBizObjArr = serviceHelper.query("isallowedsplit", new QFilter[]{qFilter});

        for (DynamicObject obj : costBizObjArr) {
            // The same flag value is written to every loaded object. Nothing is persisted until
            // the update call after the loop.
            obj.set("isallowedsplit", isAllowedSplit);
        }
        // Saves all modified objects in one batch call.
        serviceHelper.update(costBizObjArr);
    }







}
