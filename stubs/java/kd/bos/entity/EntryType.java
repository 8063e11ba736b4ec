// Stand-in for the host platform: an entry of an entity; its rows are keyed by FENTRYID under their parent's FID.
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class EntryType extends EntityType {

    private final IDataEntityProperty seqProperty = new FieldProp("seq", "FSEQ");

    protected EntryType(String name, JsonNode node, EntityType parent) {
        super(name, node, parent);
    }

    public IDataEntityProperty getSeqProperty() {
        return seqProperty;
    }

    @Override
    public String getKeyColumn() {
        return "FENTRYID";
    }

    public String getParentKeyColumn() {
        return getParent().getKeyColumn();
    }
}
