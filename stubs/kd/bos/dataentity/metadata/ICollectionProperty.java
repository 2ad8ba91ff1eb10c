// Stand-in for the host platform's ICollectionProperty, written from its callers.
package kd.bos.dataentity.metadata;

/** An entry: a collection of rows of its item type. */
public interface ICollectionProperty extends IDataEntityProperty {

    Object getValue(Object dataEntity);

    IDataEntityType getItemType();
}
