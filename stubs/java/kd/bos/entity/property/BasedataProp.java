// Stand-in for the host platform: a reference field; its column holds the referenced entity's id.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias);
        this.baseEntityId = baseEntityId;
    }

    /**
     * @return the name of the referenced entity
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
