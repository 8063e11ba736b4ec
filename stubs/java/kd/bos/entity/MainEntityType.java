// Stand-in for the host platform: an entity with its entries and their sub-entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public MainEntityType(String name, JsonNode node) {
        super(name, node, null);
        collect(this);
    }

    private void collect(EntityType type) {
        allEntities.put(type.getName(), type);
        allFields.putAll(type.getFields());
        type.getEntries().forEach(this::collect);
    }

    /**
     * @return itself, each entry and that entry's sub-entries, in declared order
     */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /**
     * @return the fields of all entities in {@link #getAllEntities()}
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }
}
