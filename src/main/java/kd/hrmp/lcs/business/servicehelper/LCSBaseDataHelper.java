/*
 * Static helpers that read a MainEntityType's metadata and turn it into entity names, field names,
 * property objects and a comma-joined select string. Entity lookups go through getAllEntities,
 * which maps each entity name to its EntityType; first-level entries and sub-entries are told
 * apart by testing for EntryType and SubEntryType. getSelectProperties builds on getAllFields,
 * adds one "entry.sequence" path per EntryType, and then uses join to make a single string. The
 * single-entry methods take a name that must be a key of getAllEntities, and each call builds and
 * returns a new list or map.
 */
package kd.hrmp.lcs.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LargeTextProp;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 先行基础数据服务类.
 *
 */
public class LCSBaseDataHelper {

	/**
	 * The private constructor keeps the class static-only.
	 */
	private LCSBaseDataHelper() {
		
	}
	
	/**
	 * 返回分录实体（不含子分录）
	 * @param mainEntityType 主实体类型
	 * @return  实体列表
	 */
	public static List<String> getEntryEntitys(MainEntityType mainEntityType){
		List<String> entitys = new ArrayList<>();
		Map<String,EntityType> entityTypeMap = mainEntityType.getAllEntities();
		Iterator<Entry<String,EntityType>> entries = entityTypeMap.entrySet().iterator();
		// 获取明细类型
		Entry<String,EntityType>  entry=null;
		while (entries.hasNext()) {
			entry = entries.next();
			// Sub-entries are rejected explicitly, so the list holds only first-level entries; any
			// SubEntryType in the map is left to getSubEntryEntitys.
			if(entry.getValue() instanceof EntryType && !(entry.getValue() instanceof SubEntryType)) {
				entitys.add(entry.getKey());
			}
		}
		return entitys;
	}
	
	/**
	 * 获取子分录
	 * @param mainEntityType 实体类型
	 * @return Map结构的数据：key：主分录 ,value:子分录列表
	 */
	public static Map<String, List<String>> getSubEntryEntitys(MainEntityType mainEntityType) {
		Map<String, List<String>> subEntryEntityMap = new HashMap<>();
		Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();
		Iterator<Entry<String, EntityType>> entries = entityTypeMap.entrySet().iterator();
		// 获取子分录类型
		Entry<String, EntityType> entry = null;
		while (entries.hasNext()) {
			entry = entries.next();
			if (entry.getValue() instanceof SubEntryType) {
				// Results are grouped by the parent's name, so sub-entries with the same parent
				// share one list; e.g. sub-entries s1 and s2 under entry e give {e: [s1, s2]}.
				String entryEntity = entry.getValue().getParent().getName();
				String subEntryEntity = entry.getKey();
				List<String> subEntryentitys = subEntryEntityMap.get(entryEntity);
				// The first sub-entry seen for a parent creates and stores the list, and later
				// ones append to it. An entry without sub-entries gets no key, so a lookup for it
				// returns null, not an empty list.
				if (subEntryentitys == null) {
					subEntryentitys = new ArrayList<>();
					subEntryEntityMap.put(entryEntity,subEntryentitys);			
				}
				subEntryentitys.add(subEntryEntity);
			}
		}
		return subEntryEntityMap;
	}
	
	/**
	 * 返回全部实体
	 * @param mainEntityType 主实体类型
	 * @return 实体列表
	 */
	public static List<String> getAllEntitys(MainEntityType mainEntityType){
		Map<String,EntityType> entityTypeMap = mainEntityType.getAllEntities();
		Iterator<Entry<String,EntityType>> entries = entityTypeMap.entrySet().iterator();
		// Every key of getAllEntities is copied, with no filtering by type, unlike getEntryEntitys
		// and getSubEntryEntitys.
		List<String> entitys = new ArrayList<>(entityTypeMap.size());
		Entry<String,EntityType>  entry=null;
		while (entries.hasNext()) {
			entry = entries.next();
			entitys.add(entry.getKey());
		}
		return entitys;
	}
	
	/**
	 * 获取实体所包含的字段集合
	 * @param mainEntityType 实体类型
	 * @return 实体:字段
	 */
	public static Map<String,List<String>> getEntityFieldsMap(MainEntityType mainEntityType){
		Map<String,EntityType> entityTypeMap = mainEntityType.getAllEntities();
		Map<String,List<String>> entityFieldsMap = new HashMap<>(entityTypeMap.size());
		// Each entity gets its own list, filled from that entity type's getFields map and keyed by
		// the entity name; an entity with no fields maps to an empty list.
		for ( Entry<String,EntityType> entry:entityTypeMap.entrySet()){
			String entity = entry.getKey();
			EntityType  entityType = entry.getValue();
			// 获取当前实体字段
			Map<String,IDataEntityProperty> fieldsMap = entityType.getFields();
			List<String> fields = new ArrayList<>(fieldsMap.size());
			for (Entry<String,IDataEntityProperty> fieldEntry:fieldsMap.entrySet()){
				IDataEntityProperty entityProperty = fieldEntry.getValue();
				// The name comes from the property itself, not from the map key.
				fields.add(entityProperty.getName());
			}
			entityFieldsMap.put(entity, fields);
		}
		return entityFieldsMap;
	}
	
	
	/**
	 * 获取实体字段包含类型
	 * @param mainEntityType 实体类型
	 * @return 字段列表
	 */
	public static Map<String,List<IDataEntityProperty>> getEntityPropertiesMap(MainEntityType mainEntityType){
		Map<String,EntityType> entityTypeMap = mainEntityType.getAllEntities();
		Map<String,List<IDataEntityProperty>> entityFieldsMap = new HashMap<>(entityTypeMap.size());
		// This is the same walk as getEntityFieldsMap, but it keeps the property objects so
		// callers can test their types, such as BasedataProp.
		for ( Entry<String,EntityType> entry:entityTypeMap.entrySet()){
			String entity = entry.getKey();
			EntityType  entityType = entry.getValue();
			// 获取当前实体字段
			Map<String,IDataEntityProperty> fieldsMap = entityType.getFields();
			List<IDataEntityProperty> fields = new ArrayList<>(fieldsMap.size());
			for (Entry<String,IDataEntityProperty> fieldEntry:fieldsMap.entrySet()){
				IDataEntityProperty entityProperty = fieldEntry.getValue();
				fields.add(entityProperty);
			}
			entityFieldsMap.put(entity, fields);
		}
		return entityFieldsMap;
	}
	

	/**
	 * 返回主实体属性列表拼接的String 字符串: 属性名1,属性名2....
	 * @param mainEntityType 实体类型
	 * @return 属性字符串
	 */
	public static String getSelectProperties(MainEntityType mainEntityType) {
		// getAllFields builds a new list on every call, so the sequence paths appended below
		// change only this result.
		List<String> allFields = getAllFields(mainEntityType);
		// 获取分录序列字段
		Map<String, EntityType> entityTypes = mainEntityType.getAllEntities();
		for (EntityType entityType : entityTypes.values()) {
			// Each EntryType adds "entryName.seqName"; e.g. entry "e" with sequence property "seq"
			// adds "e.seq".
			if (entityType instanceof EntryType) {
				allFields.add( entityType.getName() + "." +   ((EntryType) entityType).getSeqProperty().getName());
			}
		}

		// An entity with no fields and no entries gives an empty list, so the result is null
		// rather than an empty string.
		return  join(allFields, ",");
	}
	
	/**
	 * 用分隔符拼接列表元素，列表为空时返回null
	 * @param arr 待拼接列表
	 * @param separator 分隔符
	 * @return 拼接后的字符串
	 */
	public static String join(List<String> arr, String separator){
		StringBuilder sb = new StringBuilder();
	    // Every element, including the last, gets a trailing separator, and the substring below
	    // cuts that one off.
	    for(Object obj : arr ){
	        sb.append(obj).append(separator);
	    }
	    // Example: ["a","b"] with "," builds "a,b,", lastIndexOf returns 3 and the substring is
	    // "a,b". An empty list leaves the builder empty, so null is returned.
	    if(sb.length() > 0){
	        return sb.substring(0, sb.lastIndexOf(separator));
	    }
	    return null;
	}

	/**
	 * 返回主实体属性列表拼接的String 字符串: 属性名1,属性名2....
	 * @param entityNumber 实体
	 * @return 属性字符串
	 */
	public static String getSelectProperties(String entityNumber) {
		// The metadata is loaded by entity number and the call delegates, so the output matches
		// the MainEntityType overload.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		return getSelectProperties(mainEntityType);
	}

	/**
	 * 获取全部字段，基础资料取id，大文本字段追加_tag字段
	 * @param mainEntityType 实体类型
	 * @return 字段列表
	 */
	public static List<String> getAllFields(MainEntityType mainEntityType) {
		List<String> fields = new ArrayList<>();
		Map<String,IDataEntityProperty> fieldTypeMap = mainEntityType.getAllFields();
		Iterator<Entry<String,IDataEntityProperty>> entries = fieldTypeMap.entrySet().iterator();
		Entry<String,IDataEntityProperty>  entry=null;
		IDataEntityProperty dataEntityProperty = null;
		while (entries.hasNext()) {
			entry = entries.next();
			dataEntityProperty = entry.getValue();
			// Basedata fields are selected by their id path, e.g. "org.id", rather than by the
			// whole referenced object.
			if(dataEntityProperty instanceof BasedataProp) {
				fields.add(dataEntityProperty.getName() + ".id");
			}else {
				fields.add(dataEntityProperty.getName());
			}
			// This is not an else branch: a large text field gets both its own name and a "_tag"
			// name, e.g. "remark" gives "remark" and then "remark_tag".
			if(dataEntityProperty  instanceof  LargeTextProp) {
				fields.add(dataEntityProperty.getName() + "_tag");
			}
		}
		return fields;
	}

	/**
	 * 获取实体字段集合
	 * @param mainEntityType 实体类型
	 * @return 字段列表
	 */
	public static List<String> getFields(MainEntityType mainEntityType) {
		// This reads getFields rather than getAllFields, and names are returned as-is, with no
		// ".id" or "_tag" rewriting.
		Map<String,IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();
		Iterator<Entry<String,IDataEntityProperty>> entries = fieldTypeMap.entrySet().iterator();
		List<String> fields = new ArrayList<>(fieldTypeMap.size());
		Entry<String,IDataEntityProperty>  entry=null;
		while (entries.hasNext()) {
			entry = entries.next();
			IDataEntityProperty dataEntityProperty = entry.getValue();

			fields.add(dataEntityProperty.getName());
		}
		return fields;
	}
	/**
	 * 获取实体字段集合  返回实体属性集合
	 * @param mainEntityType 实体类型
	 * @return 字段属性列表
	 */
	public static List<IDataEntityProperty> getEntityPropeties(MainEntityType mainEntityType) {
		// This returns the property objects from the same getFields map that getFields reads.
		Map<String,IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();
		Iterator<Entry<String,IDataEntityProperty>> entries = fieldTypeMap.entrySet().iterator();
		List<IDataEntityProperty> propeties = new ArrayList<>(fieldTypeMap.size());
		Entry<String,IDataEntityProperty>  entry=null;
		while (entries.hasNext()) {
			entry = entries.next();
			IDataEntityProperty dataEntityProperty = entry.getValue();
			propeties.add(dataEntityProperty);
		}
		return propeties;
	}
	
	/**
	 * 获取分录实体字段
	 * @param mainEntityType 实体类型
	 * @param entryEntity 分录实体
	 * @return 字段列表
	 */
	public static List<String> getEntityFields(MainEntityType mainEntityType,String entryEntity) {
		// entryEntity must be a key of getAllEntities; otherwise type is null and the getFields
		// call throws a NullPointerException.
		EntityType type = mainEntityType.getAllEntities().get(entryEntity);
		Map<String,IDataEntityProperty> fieldsMap =  type.getFields();
		Iterator<Entry<String,IDataEntityProperty>> entries = fieldsMap.entrySet().iterator();
		List<String> fields = new ArrayList<>(fieldsMap.size());
		Entry<String,IDataEntityProperty>  entry=null;
		while (entries.hasNext()) {
			entry = entries.next();
			IDataEntityProperty dataEntityProperty = entry.getValue();
			fields.add(dataEntityProperty.getName());
		}
		return fields;
	}

	/**
	 * 获取分录实体字段
	 * @param mainEntityType 实体类型
	 * @param entryEntity 分录实体
	 * @return 字段列表
	 */
	public static List<String> getEntityFieldsOnlyId(MainEntityType mainEntityType,String entryEntity) {
		EntityType type = mainEntityType.getAllEntities().get(entryEntity);
		Map<String,IDataEntityProperty> fieldsMap =  type.getFields();
		Iterator<Entry<String,IDataEntityProperty>> entries = fieldsMap.entrySet().iterator();
		List<String> fields = new ArrayList<>(fieldsMap.size());
		Entry<String,IDataEntityProperty>  entry=null;
		while (entries.hasNext()) {
			entry = entries.next();
			IDataEntityProperty dataEntityProperty = entry.getValue();
			// Properties with an empty alias are skipped, so only fields that have an alias are
			// listed.
			if (HRStringUtils.isEmpty(dataEntityProperty.getAlias())){
                continue;
            }
			// As in getAllFields, basedata fields are listed as "name.id", but large text fields
			// get no "_tag" companion here.
			if(dataEntityProperty instanceof BasedataProp) {
                fields.add(dataEntityProperty.getName() +  ".id");
            }else {
               fields.add(dataEntityProperty.getName());
            }
		}
		return fields;
	}

	/**
	 * 获取分录实体字段和类型
	 * @param mainEntityType 实体类型
	 * @param entryEntity 分录实体
	 * @return 字段和实体类型列表
	 */
	public static List<IDataEntityProperty> getEntityPropeties(MainEntityType mainEntityType,String entryEntity) {
		// This uses the same lookup and precondition as getEntityFields, but returns the property
		// objects instead of names.
		EntityType type = mainEntityType.getAllEntities().get(entryEntity);
		Map<String,IDataEntityProperty> fieldsMap =  type.getFields();
		Iterator<Entry<String,IDataEntityProperty>> entries = fieldsMap.entrySet().iterator();
		List<IDataEntityProperty> fields = new ArrayList<>(fieldsMap.size());
		Entry<String,IDataEntityProperty>  entry=null;
		while (entries.hasNext()) {
			entry = entries.next();
			IDataEntityProperty dataEntityProperty = entry.getValue();
			fields.add(dataEntityProperty);
		}
		return fields;
	}

}
