// Stand-in for the host platform's CloneUtils, written from its callers.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Deep copies of objects: values and entry rows are copied, loaded references are shared. */
public class CloneUtils {

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public Object clone(DynamicObject src) {
        DynamicObject copy = copy(src);
        copy.setParent(src.getParent());
        return copy;
    }

    private DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            if (p instanceof ICollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                src.getDynamicObjectCollection(p.getName()).forEach(row -> rows.add(copy(row)));
            } else {
                copy.set(p.getName(), src.get(p.getName()));
            }
        }
        return copy;
    }
}
