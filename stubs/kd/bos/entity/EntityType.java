// Stand-in for the host platform's EntityType, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity or entry type read from the metadata. */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }
}
