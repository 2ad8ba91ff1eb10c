// Stand-in for the host platform's ISimpleProperty, written from its callers.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    /** The Java type of the value; long keys report the primitive long.class. */
    Class<?> getPropertyType();
}
