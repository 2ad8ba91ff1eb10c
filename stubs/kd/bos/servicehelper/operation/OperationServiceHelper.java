// Stand-in for the host platform's OperationServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

/** Runs an operation on records; the stand-in knows "disable" (enable set to false). */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName,
            Object[] pks, OperateOption option) {
        if (!"disable".equals(operationKey)) {
            throw new KDBizException("Unknown operation " + operationKey);
        }
        ORM orm = ORM.create();
        DynamicObject[] objs = orm.load(pks, EntityMetadataCache.getDataEntityType(entityName));
        List<Object> done = new ArrayList<>();
        for (DynamicObject o : objs) {
            o.set("enable", false);
            done.add(o.getPkValue());
        }
        orm.save(objs);
        return new OperationResult(true, done);
    }
}
