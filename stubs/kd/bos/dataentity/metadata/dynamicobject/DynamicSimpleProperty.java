// Stand-in for the host platform's DynamicSimpleProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** A plain value column. */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty(String name, String alias, String type, boolean dbIgnore) {
        super(name, alias, type, dbIgnore);
    }

    @Override
    public Class<?> getPropertyType() {
        switch (getType()) {
            case "long":
                return long.class;
            case "int":
                return int.class;
            case "boolean":
                return boolean.class;
            case "date":
                return Date.class;
            case "decimal":
                return BigDecimal.class;
            default:
                return String.class;
        }
    }
}
