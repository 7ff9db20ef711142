/* Stand-in for the host platform: the type of a data entity, with its properties. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();
}
