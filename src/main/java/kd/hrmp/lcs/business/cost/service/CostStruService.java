/*
 * Keeps a page-scoped cache ("dimensionCache") that maps each cost dimension id to a list of
 * per-cost-object maps holding a selected flag, the cost object id, and display and stored values
 * for an adaptation rule and a default-value rule. initDBDataToCache seeds that cache from the
 * form's dimension rows and their two sub-entries, and initNewDataToCache adds blank entries for
 * newly added dimensions. The validate methods read the cache to check selections, and
 * packageEntryData writes the selected entries back into the sub-entries.
 * getSelectDimensionIndexMap inverts the cache into cost object id to selected dimension ids.
 */
package kd.hrmp.lcs.business.cost.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hrmp.lcs.business.basedata.CostBasaDataHelper;

import org.apache.commons.collections.CollectionUtils;

public class CostStruService {

	/**
	 * 获取维度自定义控件选中状态Map
	 * 
	 * @return
	 */
	public Map<String, List<String>> getSelectDimensionIndexMap(IFormView grandParentView) {
		// The cache is looked up by the page id of the view passed in, so callers must pass the
		// cost structure view (see getGrandParentView), not the child view.
		IHRAppCache appCache = HRAppCache.get(grandParentView.getPageId());

		JSONObject dimensionRefBizObjCacheInfo = appCache.get("dimensionCache",
				JSONObject.class);
		// Result is keyed by cost object id, with the ids of the dimensions where that object is
		// selected as values; with no cache an empty map is returned.
		Map<String, List<String>> selectDimensionIndexMap = new HashMap<>(16);
		if (dimensionRefBizObjCacheInfo == null) {
			return selectDimensionIndexMap;
		}
		// 遍历成本对象数据找出选中的
		Iterator<Map.Entry<String, Object>> iterator = dimensionRefBizObjCacheInfo.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			String dimensionIdStr = next.getKey();
			ArrayList costBizObjInfoList = (ArrayList) dimensionRefBizObjCacheInfo.get(dimensionIdStr);
			if (CollectionUtils.isEmpty(costBizObjInfoList)) {
				continue;
			}
			costBizObjInfoList.forEach(costBizObj -> {
				// Only LinkedHashMap entries are read; other element types in the list are
				// ignored.
				if (costBizObj instanceof LinkedHashMap) {
					LinkedHashMap costBizObjMap = (LinkedHashMap) costBizObj;
					String costBizIdStr = (String) costBizObjMap.get("costbizid");
					List<String> costBizIdList = selectDimensionIndexMap.get(costBizIdStr);
					if (costBizIdList == null) {
						costBizIdList = new ArrayList<>(10);
					}
					Boolean isSelected = (Boolean) costBizObjMap.get("isselected");
					if (costBizIdStr != null && isSelected) {
						costBizIdList.add(dimensionIdStr);
					}
					// The key is stored even when nothing was added, so every cost object seen
					// maps to a list, possibly empty; e.g. object "A" selected only under
					// dimension "D1" gives {A=[D1]}, and an unselected "B" gives {B=[]}.
					selectDimensionIndexMap.put(costBizIdStr, costBizIdList);
				}
			});
		}
		return selectDimensionIndexMap;
	}

	/**
	 * 获取成本结构视图
	 * 
	 * @param view
	 * @return
	 */
	public IFormView getGrandParentView(IFormView view) {
		// Walks two levels up the view chain and returns null if either ancestor is missing.
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return null;
		}
		IFormView grandParentView = parentView.getParentView();
		if (grandParentView == null) {
			return null;
		}
		return grandParentView;
	}

	/**
	 * 初始化维度数据缓存
	 * 
	 * @param dimensionRefBizObjCacheJSONObject
	 * @param view
	 */
	public void initDBDataToCache(JSONObject dimensionRefBizObjCacheJSONObject, IFormView view) {
		// 获取成本结构维度实体
		DynamicObjectCollection dimensionEntry = view.getModel().getEntryEntity("dimensionentry");
		// With no dimension rows or no cost objects nothing is written, and the cache for this
		// page is left as it was.
		if (dimensionEntry == null || dimensionEntry.isEmpty()) {
			return;
		}
		// 获取成本对象
		List<String> costBizObjIdList = getCostBizObjIdList(view);
		if (costBizObjIdList.isEmpty()) {
			return;
		}
		// First gives every dimension a full list of unselected entries, one per cost object, so
		// dbDataToCache only has to overwrite the ones that have saved rows.
		for (DynamicObject dimensionObj : dimensionEntry) {
			String dimensionId = dimensionObj.getString("costdimension.id");
			// 初始化成本对象数据
			initCostBizObjInfo(dimensionRefBizObjCacheJSONObject, costBizObjIdList, dimensionId);
		}
		this.dbDataToCache(dimensionRefBizObjCacheJSONObject, dimensionEntry, view.getPageId());
	}

	/**
	 * 初始化成本对象数据
	 * 
	 * @param dimensionRefBizObjCacheJSONObject
	 * @param costBizObjIdList
	 * @param dimensionId
	 */
	private void initCostBizObjInfo(JSONObject dimensionRefBizObjCacheJSONObject, List<String> costBizObjIdList,
			String dimensionId) {
		// 初始化成本对象信息
		List<Map<String, Object>> costBizObjInfoMapList = new ArrayList<>(10);
		// Each entry starts unselected with empty rule strings; the same key names are read back
		// by the validators and by addEntryRow.
		costBizObjIdList.forEach(costBizObjId -> {
			Map<String, Object> costBizObjInfoMap = new HashMap<>(16);
			costBizObjInfoMap.put("isselected", false);
			costBizObjInfoMap.put("costbizid", costBizObjId);
			costBizObjInfoMap.put("adaptationruleent", "");
			costBizObjInfoMap.put("adaptationruleentval", "");
			costBizObjInfoMap.put("defaultvalruleent", "");
			costBizObjInfoMap.put("defaultvalruleentval", "");
			costBizObjInfoMapList.add(costBizObjInfoMap);
		});
		// An empty dimension id (a row without a dimension chosen) is not stored.
		if (StringUtils.isNotEmpty(dimensionId)) {
			dimensionRefBizObjCacheJSONObject.put(dimensionId, costBizObjInfoMapList);
		}
	}

	/**
	 * 初始化维度适配成本对象缓存
	 * 
	 * @param dimensionRefBizObjCacheJSONObject
	 * @param dimensionEntry
	 * @param pageId
	 */
	private void dbDataToCache(JSONObject dimensionRefBizObjCacheJSONObject, DynamicObjectCollection dimensionEntry,
			String pageId) {
		// Must run after initCostBizObjInfo has filled the map; a dimension without a list gets a
		// throwaway list, so its saved rows are not reflected in the cache.
		for (DynamicObject dimensionObj : dimensionEntry) {
			// 设置适配信息
			String dimensionId = dimensionObj.getString("costdimension.id");
			ArrayList selectedCostBizObjInfoJSONArray = (ArrayList) dimensionRefBizObjCacheJSONObject.get(dimensionId);
			// 判断是否为null
			if (selectedCostBizObjInfoJSONArray == null) {
				selectedCostBizObjInfoJSONArray = new ArrayList<JSONObject>(10);
			}
			// 适配规则
			this.initAdaptationRuleInfo(dimensionObj, selectedCostBizObjInfoJSONArray);
			// 默认取值规则
			this.initDefaultRuleInfo(dimensionObj, selectedCostBizObjInfoJSONArray);
		}
		// The whole map is stored under the page id after all dimensions are processed.
		IHRAppCache appCache = HRAppCache.get(pageId);
		appCache.put("dimensionCache", dimensionRefBizObjCacheJSONObject);
	}

	/**
	 * 初始化适配规则维度
	 * 
	 * @param dimensionObj
	 */
	private void initAdaptationRuleInfo(DynamicObject dimensionObj, ArrayList selectedCostBizObjInfoJSONArray) {
		// 获取适配明细集合
		DynamicObjectCollection subEntryEntity = dimensionObj
				.getDynamicObjectCollection("subentryentity");
		// 封装数据到Map<String, DynamicObject> key:实体id,value:数据行
		Map<String, DynamicObject> packagedSubEntityData = this.getPackageSubEntityData(subEntryEntity,
				"costbizobj.id");
		// LinkedHashMap is a subclass of HashMap, so entries of either type pass this check.
		selectedCostBizObjInfoJSONArray.forEach(costBizObj -> {
			// 判断是否为Map类型
			if (costBizObj instanceof HashMap) {
				HashMap costBizObjMap = (HashMap) costBizObj;
				String costBizId = (String) costBizObjMap.get("costbizid");
				DynamicObject subCostBizObj = packagedSubEntityData.get(costBizId);
				// Cost objects without a saved adaptation row keep their initial unselected state
				// and empty strings.
				if (subCostBizObj == null) {
					return;
				}
				// 拿到适配明细数据进行封装
				String adaptationRule = subCostBizObj.getString("adaptationrule");
				// 判断适配规则不能超出指定长度
				String showAdaptationRule = getShowAdaptationRule(adaptationRule);
				// The shortened text is for display, while the full rule JSON is kept in
				// adaptationruleentval so it can be written back unchanged.
				costBizObjMap.put("adaptationruleent", showAdaptationRule);
				costBizObjMap.put("isselected", true);
				costBizObjMap.put("adaptationruleentval", adaptationRule);
			}
		});
	}

	/**
	 * 获取适配规则展示
	 * 
	 * @param ruleStr
	 * @return
	 */
	public String getShowAdaptationRule(String ruleStr) {
		// The input must not be null; an empty string yields an empty display text.
		if (ruleStr.isEmpty()) {
			return "";
		}
		// 判断适配规则不能超出指定长度
		JSONObject ruleObject = JSONObject.parseObject(ruleStr);
		if (ruleObject == null) {
			return "";
		}
		// Only the description.zh_CN text is shown; a rule without a description object shows
		// nothing.
		JSONObject description = ruleObject.getJSONObject("description");
		if (description == null) {
			return "";
		}
		String zhCn = description.getString("zh_CN");
		// Truncates to at most 50 characters, e.g. an 80-character description yields its first 50
		// and a 12-character one is returned whole.
		return zhCn.substring(0, zhCn.length() > 50 ? 50 : zhCn.length());
	}

	/**
	 * 初始化默认取值规则维度
	 *
	 * @param dimensionObj
	 */
	private void initDefaultRuleInfo(DynamicObject dimensionObj, ArrayList selectedCostBizObjInfoJSONArray) {
		// 获取默认取值规则子实体
		DynamicObjectCollection defSubEntryEntity = dimensionObj
				.getDynamicObjectCollection("defsubentryentity");

		// 封装数据到Map<String, DynamicObject> key:实体id,value:数据行
		Map<String, DynamicObject> packagedDefSubEntityData = this.getPackageSubEntityData(defSubEntryEntity,
				"defcostbizobj.id");
		selectedCostBizObjInfoJSONArray.forEach(costBizObj -> {
			// 判断是否为Map类型
			if (costBizObj instanceof HashMap) {
				HashMap costBizObjMap = (HashMap) costBizObj;
				String costBizId = (String) costBizObjMap.get("costbizid");
				DynamicObject subCostBizObj = packagedDefSubEntityData.get(costBizId);
				// Cost objects without a saved default-value row are left as they are, so they can
				// still be selected by the adaptation pass.
				if (subCostBizObj == null) {
					return;
				}
				// 有默认取值行，需要设置已选择的成本对象
				costBizObjMap.put("isselected", true);
				String defaultValRuleEnt = subCostBizObj.getString("defaultrule");
				// 不为空则显示点点点
				costBizObjMap.put("defaultvalruleent",
						defaultValRuleEnt.isEmpty() ? "" : "...");
				// 保存默认取值规则到缓存中
				costBizObjMap.put("defaultvalruleentval", defaultValRuleEnt);
			}
		});
	}

	/**
	 * 封装动态实体，方便取值
	 * 
	 * @param entryEntity
	 * @return
	 */
	private Map<String, DynamicObject> getPackageSubEntityData(DynamicObjectCollection entryEntity, String key) {
		// Indexes the rows by the given id field; if two rows share an id, the later row replaces
		// the earlier one.
		Map<String, DynamicObject> packageSubEntityDataMap = new HashMap<>(16);
		entryEntity.forEach(costBizObj -> {
			packageSubEntityDataMap.put(costBizObj.getString(key), costBizObj);
		});
		return packageSubEntityDataMap;
	}

	/**
	 * 初始化新增的维度缓存
	 * 
	 * @param dimensionRefBizObjCacheJSONObject
	 * @param grandParentView
	 * @param dimensionIds
	 */
	public void initNewDataToCache(JSONObject dimensionRefBizObjCacheJSONObject, IFormView grandParentView,
			List<String> dimensionIds) {
		// Unlike initDBDataToCache, this works only on the given dimension ids and does not read
		// saved sub-entry rows.
		if (grandParentView == null) {
			return;
		}
		// 获取成本结构维度实体
		DynamicObjectCollection dimensionEntry = grandParentView.getModel()
				.getEntryEntity("dimensionentry");
		if (dimensionEntry == null || dimensionEntry.isEmpty()) {
			return;
		}
		// 获取成本对象
		List<String> costBizObjIdList = getCostBizObjIdList(grandParentView);
		if (costBizObjIdList.isEmpty()) {
			return;
		}
		// Any existing entry for one of these ids is replaced by a fresh unselected list,
		// discarding earlier selections for it.
		for (String dimensionId : dimensionIds) {
			// 初始化成本对象数据
			initCostBizObjInfo(dimensionRefBizObjCacheJSONObject, costBizObjIdList, dimensionId);
		}
		IHRAppCache appCache = HRAppCache.get(grandParentView.getPageId());
		appCache.put("dimensionCache", dimensionRefBizObjCacheJSONObject);
	}

	/**
	 * 获取成本对象
	 * 
	 * @return
	 */
	private List<String> getCostBizObjIdList(IFormView view) {
		// The cost object id list is loaded once per page and then reused from the cache, so later
		// changes to cost objects are not seen on that page.
		IHRAppCache appCache = HRAppCache.get(view.getPageId());
		List<String> costBizObjIdList = appCache.get("costBizObjIdListCache",
				List.class);
		if (costBizObjIdList == null) {
			costBizObjIdList = new ArrayList<>(16);
			DynamicObject[] costBizObjArr = CostBasaDataHelper.getCostBizObjList();
			for (DynamicObject obj : costBizObjArr) {
				costBizObjIdList.add(obj.getString("id"));
			}
			appCache.put("costBizObjIdListCache", costBizObjIdList);
		}
		return costBizObjIdList;
	}

	/**
	 * 校验是否存在选中的成本对象
	 */
	public boolean validateCostbiz(IFormView view) {
		// 维度缓存json对象
		IHRAppCache appCache = HRAppCache.get(view.getPageId());
		JSONObject dimensionRefBizObjCacheInfo = appCache.get("dimensionCache",
				JSONObject.class);
		// 对缓存中的数据进行非空分析，未写入缓存时视为没有选中的成本对象
		Map<String, Object> dimensionRefBizObjCacheInfoMap = dimensionRefBizObjCacheInfo == null ? new HashMap<>(0)
				: dimensionRefBizObjCacheInfo;
		boolean isNull = true;
		// Returns true as soon as any dimension has at least one selected entry; break only leaves
		// the inner loop, but isNull stays false once set.
		for (Object costBizObjInfo : dimensionRefBizObjCacheInfoMap.values()) {
			ArrayList costBizObjInfoList = (ArrayList) costBizObjInfo;
			if (costBizObjInfoList == null || costBizObjInfoList.isEmpty()) {
				continue;
			}
			for (Object costBizObj : costBizObjInfoList) {
				// 判断是否为Obj类型
				if (!(costBizObj instanceof LinkedHashMap)) {
					continue;
				}
				LinkedHashMap costBizObjMap = (LinkedHashMap) costBizObj;
				Boolean isSelected = (Boolean) costBizObjMap.get("isselected");
				if (isSelected) {
					isNull = false;
					break;
				}
			}
		}
		// With no cache at all, isNull stays true and the error is shown.
		if (isNull) {
			// 不存在选中的成本对象
			String errorMsg = ResManager.loadKDString("请在成本对象上维护启用的维度。", "CostStruService_2",
					"hrmp-lcs-business", new Object[0]);
			view.showErrorNotification(errorMsg);
			return false;
		}
		return true;
	}

	/**
	 * 校验维度的必填属性及是否适配成本对象
	 *
	 * @param view
	 * @return true成功，false失败。
	 */
	public boolean validateDimension(IFormView view) {
		// 维度缓存json对象
		IHRAppCache appCache = HRAppCache.get(view.getPageId());
		JSONObject dimensionRefBizObjCacheInfo = appCache.get("dimensionCache",
				JSONObject.class);

		// 获取成本结构维度实体
		DynamicObjectCollection dimensionEntry = view.getModel().getEntryEntity("dimensionentry");
		StringBuilder dimensionNameBuilder = new StringBuilder();
		for (DynamicObject dimensionObj : dimensionEntry) {
			// 必填
			boolean isRequired = dimensionObj.getBoolean("isrequired");
			// 成本结构维度Id
			String dimensionId = dimensionObj.getString("costdimension.id");
			// 成本结构维度名称
			String dimensionName = dimensionObj.getString("costdimension.name");
			// 如果必填，判断是否为null
			if (isRequired && dimensionRefBizObjCacheInfo != null) {
				ArrayList costBizObjInfoList = (ArrayList) dimensionRefBizObjCacheInfo.get(dimensionId);
				if (costBizObjInfoList == null || costBizObjInfoList.isEmpty()) {
					// Each failing dimension name is followed by a full-width comma, which is
					// stripped from the last name below.
					dimensionNameBuilder.append(dimensionName).append('，');
					continue;
				}
				boolean isNull = true;
				for (Object costBizObj : costBizObjInfoList) {
					// 判断是否为Obj类型
					if (!(costBizObj instanceof LinkedHashMap)) {
						continue;
					}
					LinkedHashMap costBizObjMap = (LinkedHashMap) costBizObj;
					Boolean isSelected = (Boolean) costBizObjMap.get("isselected");
					if (isSelected) {
						isNull = false;
						break;
					}
				}
				if (isNull) {
					dimensionNameBuilder.append(dimensionName).append('，');
				}
			}
		}
		if (dimensionNameBuilder.length() > 0) {
			// 存在选中的成本对象为空
			String errorMsg = ResManager.loadKDString("%s为必填，至少需要有一个适配成本对象。", "CostStruService_1",
					"hrmp-lcs-business", new Object[0]);
			// The trailing separator is removed before formatting, e.g. failing names "A" and "B"
			// build "A，B，" and are shown as "A，B".
			view.showErrorNotification(String.format(Locale.ROOT, errorMsg,
					dimensionNameBuilder.substring(0, dimensionNameBuilder.length() - 1)));
			return false;
		}
		return true;
	}

	/**
	 * 包装实体数据，判断RefBizObjCacheList，是否选中
	 *
	 * @param view
	 */
	public void packageEntryData(IFormView view) {
		IHRAppCache appCache = HRAppCache.get(view.getPageId());
		JSONObject dimensionRefBizObjCacheInfo = appCache.get("dimensionCache",
				JSONObject.class);
		if (dimensionRefBizObjCacheInfo == null) {
			return;
		}
		// 获取成本结构维度实体
		DynamicObjectCollection dimensionEntry = view.getModel().getEntryEntity("dimensionentry");
		// Row writes are wrapped in beginInit/endInit, and the views are refreshed once afterwards
		// rather than per change.
		AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
		model.beginInit();
		int index = 0;
		for (DynamicObject dimensionObj : dimensionEntry) {
			String dimensionId = dimensionObj.getString("costdimension.id");
			// Making each dimension row current in turn is what makes the following delete and
			// create calls act on that row's sub-entries; index follows the iteration order of
			// dimensionEntry.
			model.setEntryCurrentRowIndex("dimensionentry", index++);
			// 删除明细数据
			model.deleteEntryData("subentryentity");
			model.deleteEntryData("defsubentryentity");
			// Dimensions present in the model but absent from the cache also fall through with
			// empty sub-entries.
			ArrayList costBizObjInfoList = (ArrayList) dimensionRefBizObjCacheInfo.get(dimensionId);
			if (costBizObjInfoList == null || costBizObjInfoList.isEmpty()) {
				continue;
			}
			// 设置适配规则明细
			TableValueSetter subEntryEntity = this.getSubEntryEntity(costBizObjInfoList);
			// Only selected cost objects become rows (see addEntryRow).
			model.batchCreateNewEntryRow("subentryentity", subEntryEntity);
			// 获取默认取值规则实体
			// 设置默认取值规则明细
			TableValueSetter defSubEntryEntity = this.getDefSubEntryEntity(costBizObjInfoList);
			model.batchCreateNewEntryRow("defsubentryentity", defSubEntryEntity);
		}
		model.endInit();
		view.updateView("dimensionentry");
		view.updateView("subentryentity");
		view.updateView("defsubentryentity");
	}

	/**
	 * 获取适配规则实体
	 * 
	 * @param costBizObjInfoList
	 * @return
	 */
	private TableValueSetter getSubEntryEntity(ArrayList costBizObjInfoList) {
		// Field order here must match the value order passed to addRow: cost object id first, then
		// the rule value.
		TableValueSetter subEntryEntity = new TableValueSetter();
		subEntryEntity.addField("costbizobj");
		subEntryEntity.addField("adaptationrule");
		costBizObjInfoList.forEach(costBizObj -> {
			addEntryRow(subEntryEntity, costBizObj, "adaptationruleentval");
		});
		return subEntryEntity;
	}

	/**
	 * 获取默认取值规则实体
	 * 
	 * @param costBizObjInfoList
	 * @return
	 */
	private TableValueSetter getDefSubEntryEntity(ArrayList costBizObjInfoList) {
		// Same layout as getSubEntryEntity but for the default-value sub-entry fields, taking the
		// stored value from defaultvalruleentval.
		TableValueSetter subEntryEntity = new TableValueSetter();
		subEntryEntity.addField("defcostbizobj");
		subEntryEntity.addField("defaultrule");
		costBizObjInfoList.forEach(costBizObj -> {
			addEntryRow(subEntryEntity, costBizObj, "defaultvalruleentval");
		});
		return subEntryEntity;
	}

	/**
	 * 添加实体行
	 * 
	 * @param subEntryEntity
	 * @param costBizObj
	 * @param key
	 */
	private void addEntryRow(TableValueSetter subEntryEntity, Object costBizObj, String key) {
		// Non-LinkedHashMap elements and unselected entries add no row.
		if (costBizObj instanceof LinkedHashMap) {
			LinkedHashMap<String, Object> costBizObjInfoMap = (LinkedHashMap) costBizObj;
			// 已选择时，需显示
			Boolean isSelected = (Boolean) costBizObjInfoMap.get("isselected");
			if (!isSelected) {
				return;
			}
			// 成本对象Id
			Object costBizObjId = costBizObjInfoMap.get("costbizid");
			// 规则值
			Object adaptationRuleEntVal = costBizObjInfoMap.get(key);
			// Writes the stored full value (the ...val key), not the shortened display text, so
			// saved rules keep their complete content.
			subEntryEntity.addRow(costBizObjId, adaptationRuleEntVal);
		}
	}
}
