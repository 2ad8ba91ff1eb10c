// Stand-in for the host platform's SaveServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/**
 * Saves objects: one without key (null or 0) is inserted and gets a new key, the others are
 * updated; entry rows are replaced. Returns the saved objects.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        return ORM.create().save(objs);
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        return save(objs);
    }

    public static Object[] update(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }
}
