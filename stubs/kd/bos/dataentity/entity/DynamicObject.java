// Stand-in for the host platform's DynamicObject, written from its callers.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * A record, entry row or query row: values by property name. Only the names its type declares may
 * be read or written, plus "<ref>_id", the key of reference "<ref>". A reference holds a loaded
 * DynamicObject or a raw key; an entry holds a DynamicObjectCollection, never null.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), p instanceof ICollectionProperty ? new DynamicObjectCollection(this) : null);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    /** The owning object of an entry row, else null. */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        Object ref = values.get(refOf(prop).getName());
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    public void set(String prop, Object value) {
        IDataEntityProperty p = type.getProperty(prop);
        if (p == null) {
            p = refOf(prop);
        }
        if (p instanceof DynamicProperty && !(p instanceof ICollectionProperty)) {
            value = ((DynamicProperty) p).convert(value);
        }
        values.put(p.getName(), value);
    }

    private BasedataProp refOf(String prop) {
        IDataEntityProperty p = prop.endsWith("_id") ? type.getProperty(prop.substring(0, prop.length() - 3)) : null;
        if (!(p instanceof BasedataProp)) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + prop);
        }
        return (BasedataProp) p;
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : v.toString();
    }

    /** The value as a long: a reference gives its key; null or blank gives 0. */
    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isBlank() ? 0L : Long.parseLong(v.toString().trim());
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && (Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    /** A loaded reference, else null (also when the reference holds a raw key). */
    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) get(prop);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
