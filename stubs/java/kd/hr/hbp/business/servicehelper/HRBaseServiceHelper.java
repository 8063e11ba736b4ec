// Stand-in for the host platform: the ORM of one entity, reading and writing its tables in the H2 database.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Queries give whole objects whatever the select string asks: every field, each reference as the
 * referenced row's object with its plain fields and id, each entry and sub-entry with its rows in
 * seq order.
 */
public class HRBaseServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("hr");

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return load(filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return load(filters, orderBy);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return load(filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return load(filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return load(filters, orderBy);
    }

    /**
     * @return the first match, or null
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] objects = load(filters, null);
        return objects.length == 0 ? null : objects[0];
    }

    public boolean isExists(QFilter filter) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> params = new ArrayList<>();
        String where = where(type, new QFilter[]{filter}, params);
        return !DB.query("SELECT 1 FROM " + type.getAlias() + where, params.toArray()).isEmpty();
    }

    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        object.set("id", 0L);
        return object;
    }

    /**
     * Writes the main table's fields of each object: id 0 gets a new id and is inserted, an id
     * that exists is updated and an unknown id is inserted as given. A reference is written as its
     * id.
     */
    public void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            save(object);
        }
    }

    private static void save(DynamicObject object) {
        EntityType type = object.getDataEntityType();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty prop : type.getFields().values()) {
            if (HRStringUtils.isNotEmpty(prop.getAlias())) {
                Object value = object.get(prop.getName());
                columns.add(prop.getAlias());
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
        }
        Object id = object.get("id");
        String sql;
        if (id == null || ((Number) id).longValue() == 0L) {
            id = DB.query("SELECT NEXT VALUE FOR SEQ_BOS_ID AS ID").get(0).getLong("ID");
            object.set("id", id);
            sql = insertSql(type, columns);
        } else if (DB.query("SELECT 1 FROM " + type.getAlias() + " WHERE FID = ?", id).isEmpty()) {
            sql = insertSql(type, columns);
        } else {
            StringJoiner set = new StringJoiner(" = ?, ", "UPDATE " + type.getAlias() + " SET ", " = ? WHERE FID = ?");
            columns.forEach(set::add);
            sql = set.toString();
        }
        values.add(id);
        DB.executeBatch(ROUTE, sql, Collections.singletonList(values.toArray()));
    }

    private static String insertSql(EntityType type, List<String> columns) {
        return "INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ", FID) VALUES ("
                + String.join(", ", Collections.nCopies(columns.size() + 1, "?")) + ")";
    }

    private DynamicObject[] load(QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getAlias())
                .append(where(type, filters, params));
        if (HRStringUtils.isNotEmpty(orderBy)) {
            StringJoiner order = new StringJoiner(", ", " ORDER BY ", "");
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                order.add(type.getColumn(words[0]) + (words.length > 1 ? " " + words[1] : ""));
            }
            sql.append(order);
        }
        return DB.query(sql.toString(), params.toArray()).stream()
                .map(row -> toObject(type, row, true)).toArray(DynamicObject[]::new);
    }

    private static String where(EntityType type, QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        for (QFilter filter : filters) {
            where.add(filter.toSql(type, params));
        }
        return where.toString();
    }

    /**
     * @param whole false for a referenced row: its own references and entries are not followed
     */
    private static DynamicObject toObject(EntityType type, Row row, boolean whole) {
        DynamicObject object = new DynamicObject(type);
        object.set("id", row.get(type.getKeyColumn()));
        if (type instanceof EntryType) {
            object.set("seq", row.get("FSEQ"));
        }
        for (IDataEntityProperty prop : type.getFields().values()) {
            if (HRStringUtils.isEmpty(prop.getAlias())) {
                continue;
            }
            Object value = row.get(prop.getAlias());
            if (prop instanceof BasedataProp) {
                if (!whole) {
                    continue;
                }
                value = loadReference(((BasedataProp) prop).getBaseEntityId(), value);
            }
            object.set(prop.getName(), value);
        }
        if (whole) {
            for (EntryType entry : type.getEntries()) {
                for (Row entryRow : DB.query("SELECT * FROM " + entry.getAlias() + " WHERE "
                        + entry.getParentKeyColumn() + " = ? ORDER BY FSEQ", object.get("id"))) {
                    object.getDynamicObjectCollection(entry.getName()).add(toObject(entry, entryRow, true));
                }
            }
        }
        return object;
    }

    /**
     * @return the referenced row's object with its plain fields and id, or null when there is no
     *         such row
     */
    public static DynamicObject loadReference(String entityName, Object id) {
        if (id == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Row> rows = DB.query("SELECT * FROM " + type.getAlias() + " WHERE FID = ?", id);
        return rows.isEmpty() ? null : toObject(type, rows.get(0), false);
    }
}
