// Stand-in for the host platform: an entity, an entry or a sub-entry, built from its JSON metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;

public class EntityType {

    private final String name;

    private final String alias;

    private final EntityType parent;

    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    private final List<EntryType> entries = new ArrayList<>();

    /**
     * @param node {"alias": TABLE, "fields": {NAME: {"alias": COLUMN, "basedata": REF_ENTITY,
     *        "largetext": true}}, "entries": {ENTRY: {...}}}
     */
    protected EntityType(String name, JsonNode node, EntityType parent) {
        this.name = name;
        this.alias = node.path("alias").asText();
        this.parent = parent;
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("fields").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            String column = field.getValue().path("alias").asText("");
            IDataEntityProperty prop;
            if (field.getValue().has("basedata")) {
                prop = new BasedataProp(field.getKey(), column, field.getValue().get("basedata").asText());
            } else if (field.getValue().path("largetext").asBoolean()) {
                prop = new LargeTextProp(field.getKey(), column);
            } else {
                prop = new FieldProp(field.getKey(), column);
            }
            fields.put(field.getKey(), prop);
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("entries").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> entry = it.next();
            entries.add(this instanceof EntryType ? new SubEntryType(entry.getKey(), entry.getValue(), this)
                    : new EntryType(entry.getKey(), entry.getValue(), this));
        }
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public EntityType getParent() {
        return parent;
    }

    /**
     * @return the entity's own fields, in declared order
     */
    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public List<EntryType> getEntries() {
        return entries;
    }

    public String getKeyColumn() {
        return "FID";
    }

    /**
     * @return the column of a property: the key column for "id", else the field's alias
     */
    public String getColumn(String property) {
        return "id".equals(property) ? getKeyColumn() : fields.get(property).getAlias();
    }
}
