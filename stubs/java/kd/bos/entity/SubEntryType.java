// Stand-in for the host platform: a sub-entry; its rows are keyed by FDETAILID under their entry row's FENTRYID.
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;

public class SubEntryType extends EntryType {

    protected SubEntryType(String name, JsonNode node, EntityType parent) {
        super(name, node, parent);
    }

    @Override
    public String getKeyColumn() {
        return "FDETAILID";
    }
}
