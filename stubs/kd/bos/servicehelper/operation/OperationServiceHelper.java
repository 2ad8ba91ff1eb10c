// Stand-in for the host platform's OperationServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

/**
 * Runs an operation on records; the stand-in knows "disable" (enable set to false). Like the host, it
 * refuses records that are not audited (status other than 'C'): they stay as they are, are left out
 * of the successes, and the result is then no success.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName,
            Object[] pks, OperateOption option) {
        if (!"disable".equals(operationKey)) {
            throw new KDBizException("Unknown operation " + operationKey);
        }
        ORM orm = ORM.create();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String status = type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : null;
        DynamicObject[] objs = orm.load(pks, type);
        List<Object> done = new ArrayList<>();
        for (DynamicObject o : objs) {
            if (status != null && !status.isBlank() && !"C".equals(o.getString(status))) {
                continue;
            }
            o.set("enable", false);
            done.add(o.getPkValue());
        }
        orm.save(objs);
        return new OperationResult(done.size() == objs.length, done);
    }
}
