/*
 * Takes a batch of cost center records from an interface call, checks each one, and saves the
 * records that pass as new or updated lcs_costcenter entities. saveCostCenters checks the request,
 * then doValidAndSave runs three steps in order. getQueryMap loads the referenced organizations
 * and the existing cost centers in two queries. getCheckPassData keeps the records that pass the
 * required-field, length and value checks. doSave builds the entities and saves them in a new
 * transaction. The query map is shared by the check and save steps, and results are written back
 * into the caller's maps: the request gets success and message, and each record gets its own
 * success flag and message.
 */
package kd.hrmp.lcs.business.costcenter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.lcs.business.servicehelper.LCSBaseDataHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 功能描述：成本中心接口
 *
 */
public class CostCenterInterfaceHelper {

    private static final Log LOG = LogFactory.getLog(CostCenterInterfaceHelper.class);

    /**
     * Upper limit on records per call; a larger batch is rejected before any query runs, so 10000
     * records are accepted and 10001 are not.
     */
    private static final int MAX_COUNT = 10000;

    private static final String KEY_DATA = "data";

    private static final String KEY_SUCCESS = "success";

    private static final String KEY_MESSAGE = "message";

    /**
     * Fields that checkMustInput requires to be non-empty in every record, whatever the operate
     * value.
     */
    private static List<String> MUST_INPUT_FIELDS = new ArrayList<String>(10);

    /**
     * Maximum length per field, in characters; checkLength applies it only when the value is a
     * non-empty String.
     */
    private static Map<String, Integer> FIELD_LENGTH_MAP = new HashMap<>(16);

    static {
        MUST_INPUT_FIELDS.add("operate");
        MUST_INPUT_FIELDS.add("number");
        MUST_INPUT_FIELDS.add("name");
        MUST_INPUT_FIELDS.add("org");

        FIELD_LENGTH_MAP.put("number", 60);
        FIELD_LENGTH_MAP.put("name", 100);
        FIELD_LENGTH_MAP.put("parent", 60);
        FIELD_LENGTH_MAP.put("description", 255);
    }

    /**
     * 根据成本中心接口传递的参数生成成本中心数据集合
     *
     * @param param 成本中心接口传递的参数
     * @return 成本中心数据格式params
     */
    public Map<String, Object> saveCostCenters(Map<String, Object> param) {
        // 对参数校验
        if (null == param) {
            // A null request is returned as is, since there is no map to write a result into.
            return param;
        }

        // 默认成功
        param.put(KEY_SUCCESS, Boolean.TRUE);

        // 对数据集合进行校验
        List<Map<String, Object>> data = (List<Map<String, Object>>)param.get(KEY_DATA);
        // The request-level success stays TRUE when only some records fail; per-record outcomes
        // live in each record map.
        if (CollectionUtils.isEmpty(data)) {
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MESSAGE, "data is empty!");
            return param;
        }

        if (data.size() > MAX_COUNT) {
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MESSAGE, "data size over " + MAX_COUNT);
            return param;
        }

        // doSave catches its own save failure, so this catch sees failures in the queries, the
        // checks or the building of entities, and then flags the whole request as failed.
        try {
            doValidAndSave(data);
        } catch (Exception exp) {
            LOG.error(exp);
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MESSAGE, "Execution failure!");
        }

        return param;
    }

    /**
     * 执行数据校验和保存
     *
     * @param data 待校验保存的数据
     */
    private void doValidAndSave(List<Map<String, Object>> data) {
        // The lookups must be loaded before the checks, and doSave receives only the records that
        // passed.
        Map<String, Object> queryMap = getQueryMap(data);
        List<Map<String, Object>> successList = getCheckPassData(data, queryMap);
        doSave(successList, queryMap);
    }

    /**
     * 执行保存操作
     *
     * @param params 校验通过的集合
     * @param queryMap 存放查询成本中心数据和公司组织数据的map
     */
    private void doSave(List<Map<String, Object>> params, Map<String, Object> queryMap) {
        // If every record failed its checks, nothing is saved and no transaction is opened.
        if (CollectionUtils.isEmpty(params)) {
            return;
        }

        Map<Long, DynamicObject> orgMap = (Map<Long, DynamicObject>)queryMap.get("org");
        Map<String, DynamicObject> costCenterMap = (Map<String, DynamicObject>)queryMap.get("costCenter");
        // 待新增的成本中心列表
        HRBaseServiceHelper helper = new HRBaseServiceHelper("lcs_costcenter");
        List<DynamicObject> waitSaveList = new ArrayList<>(params.size());
        // 待更新的成本中心列表
        List<DynamicObject> waitUpdateList = new ArrayList<>(10);
        Map<String, IDataEntityProperty> fieldProps =
            EntityMetadataCache.getDataEntityType(helper.getEntityName()).getFields();
        for (Map<String, Object> record : params) {
            // Set before saving; the catch below resets it to FALSE for every passing record if
            // the save fails.
            record.put(KEY_SUCCESS, Boolean.TRUE);
            String operateType = MapUtils.getString(record, "operate");

            // Checks have already confirmed that the organization exists and that any given parent
            // number is a loaded cost center; a record without a parent gets a null parent.
            if ("1".equals(operateType)) { // 新增
                waitSaveList
                    .add(assembleCostCenter(record, orgMap.get(MapUtils.getLong(record, "org")),
                        costCenterMap.get(MapUtils.getString(record, "parent")), helper));
                continue;
            }

            // Checks have guaranteed that this number maps to a loaded entity of the same
            // organization. Every record key that names an entity field is copied onto that
            // entity, and parent is resolved by number to the loaded entity instead of being set
            // as the raw value. The entity being changed is the one held in the shared map.
            if ("2".equals(operateType)) { // 更新
                DynamicObject updateDy = costCenterMap.get(MapUtils.getString(record, "number"));
                for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
                    if (record.containsKey(prop.getKey())) {
                        if (!"parent".equals(prop.getKey())) {
                            updateDy.set(prop.getKey(), record.get(prop.getKey()));
                        } else {
                            updateDy.set(prop.getKey(), costCenterMap.get(MapUtils.getString(record, prop.getKey())));
                        }
                    }
                }
                waitUpdateList.add(updateDy);
            }
        }

        // Inserts and updates share one new transaction. If the update save throws after the
        // inserts succeeded, the rollback undoes the inserts too, and every passing record is
        // flagged as failed.
        TXHandle txHandle = TX.requiresNew();
        try {
            executeOp("save", waitSaveList);
            executeOp("save", waitUpdateList);

            txHandle.commit();
        } catch (Exception exp) {
            LOG.error("...Save CostCenter Exception...");
            LOG.error(exp);
            params.forEach(item -> {
                item.put(KEY_SUCCESS, Boolean.FALSE);
                item.put(KEY_MESSAGE, "save costCenter error");
            });
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * 执行业务操作
     *
     * @param opKey 操作标识
     * @param dataEntities 操作数据
     */
    @SuppressWarnings("restriction")
    public void executeOp(String opKey, List<DynamicObject> dataEntities) {
        // An empty list is a no-op, so doSave can call this for both lists without checking them.
        if (CollectionUtils.isEmpty(dataEntities)) {
            return;
        }
        // 操作服务
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // These option variables are passed to the operation so that it runs as an interface call
        // with rights granted and the data permission check skipped.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isinterface", "true");
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        // 操作执行
        OperationResult operationResult =
            opImpl.localInvokeOperation(opKey, dataEntities.toArray(new DynamicObject[0]), operateOption);
        // The error text is the overall message followed by each error or validation message,
        // joined with no separator. It is thrown as KDBizException so that the caller's catch
        // rolls back.
        if (!operationResult.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder(operationResult.getMessage());
            if (operationResult.getAllErrorOrValidateInfo() != null) {
                for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
                    errorMsg.append(operateInfo.getMessage());
                }
            }
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * 生成查询数据集合，查询出现存数据和查询人力成本管理组织数据
     * 
     * @param data 待校验的接口数据
     * @return 查询出的数据
     */
    private Map<String, Object> getQueryMap(List<Map<String, Object>> data) {
        Map<String, Object> queryMap = new HashMap<>(16);
        Set<String> numberSet = new HashSet<>(data.size());
        Set<Long> orgIdSet = new HashSet<>(16);
        List<Long> costCenterIds = new ArrayList<>(data.size());
        for (Map<String, Object> record : data) {
            // Parent numbers go into the same set, so one query loads both the record's own cost
            // center and its parent; absent values add null entries.
            numberSet.add(MapUtils.getString(record, "number"));
            numberSet.add(MapUtils.getString(record, "parent"));
            orgIdSet.add(MapUtils.getLong(record, "org"));
            // The record's optional id, null when absent, lets the query also find cost centers by
            // primary key.
            costCenterIds.add(MapUtils.getLong(record, "id"));
        }

        // 人力成本管理组织
        Map<Long, DynamicObject> orgMap = getOrgMap(orgIdSet);

        // 现有的成本中心
        Map<String, DynamicObject> costCenterMap = getCostCenterMap(numberSet, costCenterIds);
        queryMap.put("org", orgMap);
        queryMap.put("costCenter", costCenterMap);
        return queryMap;
    }

    /**
     * 对数据校验，返回校验通过的数据
     * 
     * @param data 待校验的接口数据
     * @param queryMap 存在已查询出的数据
     * @return 校验通过的数据
     */
    private List<Map<String, Object>> getCheckPassData(List<Map<String, Object>> data,
        Map<String, Object> queryMap) {
        List<Map<String, Object>> successList = new ArrayList<>(data.size());
        Map<String, DynamicObject> costCenterMap = (Map<String, DynamicObject>)queryMap.get("costCenter");
        //已有的ID列表
        Set<Long> existsIds = costCenterMap.entrySet().stream().map(entry -> entry.getValue().getLong("id")).collect(Collectors.toSet());
        // Numbers accepted for insertion earlier in this batch.
        Set<String> addTypeNums = new HashSet<>(data.size());
        for (Map<String, Object> record : data) {
            // The checks stop at the first failure, so the record's message comes from that check
            // only. Because accepted new records update addTypeNums and existsIds, input order
            // matters: of two new records with the same number, the first passes and the second
            // fails.
            if (checkMustInput(record)
                && checkLength(record)
                && checkValueLegal(record, queryMap, addTypeNums, existsIds)) {
                successList.add(record);
            }
        }
        return successList;
    }

    /**
     * 获取人力成本管理组织集合
     * 
     * @param orgIds 组织ID
     * @return 满足条件的组织集合
     */
    private Map<Long, DynamicObject> getOrgMap(Set<Long> orgIds) {
        // 人力成本管理组织
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        // Only existence by id is checked here; any org id found in bos_org passes.
        QFilter filter = new QFilter("id", "in", orgIds);
        DynamicObject[] orgArr = helper.query("id, number, name", new QFilter[] {filter});
        Map<Long, DynamicObject> orgMap =
            Arrays.stream(orgArr).collect(Collectors.toMap(org -> org.getLong("id"), org -> org, (k1, k2) -> k1));
        return orgMap;
    }

    /**
     * 获取成本中心集合
     * 
     * @param numberSet 成本中心编码
     * @param costCenterIds 成本中心ID
     * @return 满足条件的成本中心集合
     */
    private Map<String, DynamicObject> getCostCenterMap(Set<String> numberSet, List<Long> costCenterIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("lcs_costcenter");
        // Rows are matched by number or by id, so a row found only through its id is keyed under
        // its own stored number. It still adds its id to existsIds for the duplicate key check.
        QFilter filter = new QFilter("number", "in", numberSet);
        if(!CollectionUtils.isEmpty(costCenterIds)){
            filter.or("id", "in", costCenterIds);
        }
        DynamicObject[] costCenterArr =
            helper.query(LCSBaseDataHelper.getSelectProperties("lcs_costcenter"), new QFilter[] {filter});
        Map<String, DynamicObject> costCenterMap = Arrays.stream(costCenterArr)
            .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (k1, k2) -> k1));
        return costCenterMap;
    }

    /**
     * 必输校验
     * 
     * @param record 待校验的数据
     * @return 是否通过
     */
    private boolean checkMustInput(Map<String, Object> record) {
        // All missing fields are gathered into one message; for example, a record missing both
        // number and org reports "number,org".
        List<String> notPassFields = new ArrayList<>(10);
        boolean isPass = true;
        for (String field : MUST_INPUT_FIELDS) {
            if (HRObjectUtils.isEmpty(record.get(field))) {
                isPass = false;
                notPassFields.add(field);
            }
        }

        if (!isPass) {
            String message =
                MessageFormat.format(ResManager.loadKDString("字段【{0}】必填。", "CostCenterInterfaceHelper_0",
                    "hrmp-lcs-business", new Object[0]),
                    notPassFields.stream().collect(Collectors.joining(",")));
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, message);
        }
        return isPass;
    }

    /**
     * 字段长度校验
     * 
     * @param record 待校验的数据
     * @return 是否通过
     */
    private boolean checkLength(Map<String, Object> record) {
        List<String> notPassFields = new ArrayList<>(10);
        boolean isPass = true;
        for (Map.Entry<String, Integer> entry : FIELD_LENGTH_MAP.entrySet()) {
            Object value = record.get(entry.getKey());
            // Values that are not Strings, such as numbers or null, skip the length check.
            if (!(value instanceof String)) {
                continue;
            }
            String strValue = (String)value;
            // For example, a name of 101 characters fails and one of exactly 100 passes.
            if (HRStringUtils.isNotEmpty(strValue) && strValue.length() > entry.getValue()) {
                isPass = false;
                notPassFields.add(entry.getKey());
            }
        }
        if (!isPass) {
            String message =
                MessageFormat.format(ResManager.loadKDString("字段【{0}】超长。", "CostCenterInterfaceHelper_1",
                    "hrmp-lcs-business", new Object[0]),
                    notPassFields.stream().collect(Collectors.joining(",")));
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, message);
        }
        return isPass;
    }

    /**
     * 值合法性校验
     * 
     * @param record 待校验的数据
     * @param queryMap 存在已查询出的数据
     * @param additionTypeNums 存放需要新增的成本中心编码
     * @param existsIds 当前库实体中的ID
     * @return 是否通过
     */
    private boolean checkValueLegal(Map<String, Object> record,
        Map<String, Object> queryMap,
        Set<String> additionTypeNums,
        Set<Long> existsIds) {
        Map<Long, DynamicObject> orgMap = (Map<Long, DynamicObject>)queryMap.get("org");
        Map<String, DynamicObject> costCenterMap = (Map<String, DynamicObject>)queryMap.get("costCenter");
        Long orgId = MapUtils.getLong(record, "org");
        String number = MapUtils.getString(record, "number");
        String parentNumber = MapUtils.getString(record, "parent");
        String operateType = MapUtils.getString(record, "operate");
        Long id = MapUtils.getLong(record, "id");
        // An id of 0 counts as no id, so the primary key duplicate check is skipped for it.
        boolean pkIdNonNull = id != null && id != 0L;

        // The organization is checked first; an unknown org id fails for any operate value.
        if (!orgMap.containsKey(orgId)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                ResManager.loadKDString("人力成本管理组织不存在。", "CostCenterInterfaceHelper_2", "hrmp-lcs-business", new Object[0]));
            return false;
        }

        // A parent is optional, but when given it must be among the loaded cost centers. A cost
        // center that is only being added earlier in the same batch does not qualify.
        if (HRStringUtils.isNotEmpty(parentNumber) && !costCenterMap.containsKey(parentNumber)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                ResManager.loadKDString("上级成本中心不存在。", "CostCenterInterfaceHelper_3", "hrmp-lcs-business", new Object[0]));
            return false;
        }

        // The parent existence check can pass when the parent is the record itself, for example on
        // an update; this check is what rejects that case.
        if (HRStringUtils.equals(number, parentNumber)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("上级成本中心不允许是当前数据本身。", "CostCenterInterfaceHelper_4",
                "hrmp-lcs-business", new Object[0]));
            return false;
        }

        // Add: the number must be absent both from the database rows and from the earlier accepted
        // new records in this batch.
        if ("1".equals(operateType)) {
            if (costCenterMap.containsKey(number) || additionTypeNums.contains(number)) {
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE,
                    MessageFormat.format(
                        ResManager.loadKDString("编码“{0}”已存在。", "CostCenterInterfaceHelper_5", "hrmp-lcs-business", new Object[0]),
                        number));
                return false;
            }
            // Add with an explicit id: the id must not belong to a loaded cost center or to a new
            // record accepted earlier in this batch.
            if(pkIdNonNull && existsIds.contains(id)){
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE,
                    MessageFormat.format(
                        ResManager.loadKDString("主键已存在。", "CostCenterInterfaceHelper_8", "hrmp-lcs-business", new Object[0]),
                        number));
                return false;
            }
        } else if ("2".equals(operateType)) {
            // Update: the number must match a loaded cost center whose createorg.id equals the
            // record's org. For example, org 100 with a number owned by createorg 200 fails.
            DynamicObject costCenter = costCenterMap.get(number);
            if (HRObjectUtils.isEmpty(costCenter) || !orgId.equals(costCenter.getLong("createorg.id"))) {
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE,
                    ResManager.loadKDString("无法根据“人力成本管理组织”与“编码”匹配到唯一数据。", "CostCenterInterfaceHelper_6",
                        "hrmp-lcs-business", new Object[0]));
                return false;
            }
        } else {
            // Any operate value other than "1" or "2" is rejected.
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                ResManager.loadKDString("操作类型“operate”不正确。", "CostCenterInterfaceHelper_7", "hrmp-lcs-business",
                    new Object[0]));
            return false;
        }

        // A new record's number and id are registered only after all checks pass, so a failed
        // record never blocks a later one.
        if ("1".equals(operateType)) {
            additionTypeNums.add(number);
            if(pkIdNonNull){
                existsIds.add(id);
            }
        }

        return true;
    }

    /**
     * 组装成本中心
     * 
     * @param record 接口数据
     * @param createOrg 创建组织
     * @param parent 上级成本中心
     * @param helper 成本中心服务类
     * @return 返回构建的成本中心实体
     */
    private DynamicObject assembleCostCenter(Map<String, Object> record, DynamicObject createOrg,
        DynamicObject parent, HRBaseServiceHelper helper) {
        DynamicObject costCenter = helper.generateEmptyDynamicObject();

        Map<String, IDataEntityProperty> fieldProps =
            EntityMetadataCache.getDataEntityType(helper.getEntityName()).getFields();
        // Every record key that names an entity field is copied as a raw value. The parent,
        // createorg and enable fields are overwritten below with the resolved objects and the
        // default.
        for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
            if (record.containsKey(prop.getKey())) {
                costCenter.set(prop.getKey(), record.get(prop.getKey()));
            }
        }
        
        Long id = MapUtils.getLong(record, "id");
        // A supplied id is set on the new entity so that the insert uses the caller's primary key.
        if(!HRObjectUtils.isEmpty(id)){
            costCenter.set("id", id);
        }

        String enable = MapUtils.getString(record, "enable");
        // Enabled status defaults to "1" when the record gives no value or an empty one.
        if(HRStringUtils.isEmpty(enable)){
            enable = "1";
        }
        costCenter.set("enable", enable);
        // Parent and createorg are taken from the query snapshot objects passed in, not from the
        // raw record values.
        costCenter.set("parent", parent);
        costCenter.set("createorg", createOrg);
        return costCenter;
    }
}
