// Stand-in for the host platform: a data object, its values held by property name; "id" holds its key.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;

public class DynamicObject {

    private final EntityType dataEntityType;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(EntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
        for (EntryType entry : dataEntityType.getEntries()) {
            values.put(entry.getName(), new DynamicObjectCollection());
        }
    }

    public EntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * A dotted path such as "createorg.id" walks through reference values; "x.id" of a reference
     * that holds a raw id gives that id.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object head = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return "id".equals(rest) ? head : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String path) {
        Object value = get(path);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return Boolean.TRUE.equals(value) || "1".equals(value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String entry) {
        return (DynamicObjectCollection) values.get(entry);
    }
}
