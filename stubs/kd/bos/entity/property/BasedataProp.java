// Stand-in for the host platform's BasedataProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/** A reference to a record of another entity; the column holds that record's key. */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private final String orgProp;

    public BasedataProp(String name, String alias, String baseEntityId, String orgProp) {
        super(name, alias, null, false);
        this.baseEntityId = baseEntityId;
        this.orgProp = orgProp;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The org property that scopes the reference; may be empty. */
    public String getOrgProp() {
        return orgProp;
    }

    /** The data type of the referenced key. */
    @Override
    public String getType() {
        return ((DynamicProperty) EntityMetadataCache.getDataEntityType(baseEntityId).getPrimaryKey()).getType();
    }

    /** A loaded record stays as it is; a raw key is converted to the key's type. */
    @Override
    public Object convert(Object v) {
        return v instanceof DynamicObject ? v : super.convert(v);
    }
}
