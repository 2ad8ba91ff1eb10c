// Stand-in for the host platform's IDataEntityProperty, written from its callers.
package kd.bos.dataentity.metadata;

/** A property of an entity type; its alias is the column (the table, for entries). */
public interface IDataEntityProperty extends IMetadata {

    String getAlias();

    boolean isDbIgnore();

    /** The type that declares the property. */
    IDataEntityType getParent();
}
