// Stand-in for the host platform's DynamicProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Base of all properties: name, column (alias), data type (long, int, string, boolean, date,
 * decimal) and whether it is stored.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String type;
    private final boolean dbIgnore;
    private IDataEntityType parent;

    public DynamicProperty(String name, String alias, String type, boolean dbIgnore) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.dbIgnore = dbIgnore;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The data type of the stored value (for a reference: that of the referenced key). */
    public String getType() {
        return type;
    }

    /** The value converted to this property's data type; null stays null. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        String text = v.toString().trim();
        switch (getType()) {
            case "long":
                return v instanceof Number ? Long.valueOf(((Number) v).longValue())
                        : v instanceof Boolean ? Long.valueOf((Boolean) v ? 1 : 0) : text.isEmpty() ? null : Long.valueOf(text);
            case "int":
                return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(text);
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(text);
            case "boolean":
                return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0
                        : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "string":
                return v.toString();
            default:
                return v;
        }
    }
}
