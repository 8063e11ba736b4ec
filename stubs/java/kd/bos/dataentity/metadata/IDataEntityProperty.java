// Stand-in for the host platform: a property of an entity, named and stored in a column (its alias).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();
}
