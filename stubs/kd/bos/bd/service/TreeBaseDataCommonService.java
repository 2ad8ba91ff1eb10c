// Stand-in for the host platform's TreeBaseDataCommonService, written from its callers.
package kd.bos.bd.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class TreeBaseDataCommonService extends AbstractBaseDataService {

    private final String entity;

    public TreeBaseDataCommonService(String entity) {
        this.entity = entity;
    }

    /** The per-type setting assignundetail of bd_bddefctrlstrtgy. */
    public static boolean isAssignUnDetail(String entity) {
        return BaseDataBusinessServiceUtils.setting(entity, "assignundetail");
    }

    /**
     * An org's new copies take over its own tree children: the org's records whose parent is the
     * record a copy replaces (from the map, or else the copy's master) get the copy as parent, and the
     * copy's isleaf follows whether it has children now.
     */
    public void correctTreeDataHierarchy(Long orgId, List<Long> dataIds, Map<Long, Long> oldToNewPk) {
        MainEntityType type = type(entity);
        String t = type.getAlias();
        String parent = type.getProperty("parent").getAlias();
        String createOrg = type.getProperty("createorg").getAlias();
        String master = BaseDataServiceHelper.getMasterIdFieldName(entity);
        Map<Long, Long> newToOld = new HashMap<>();
        oldToNewPk.forEach((o, n) -> newToOld.put(n, o));
        for (Long newPk : dataIds) {
            Long oldPk = newToOld.get(newPk);
            if (oldPk == null) {
                List<Long> masters = longs(entity, "select " + master + " from " + t + " where fid = ?", newPk);
                oldPk = masters.isEmpty() ? null : masters.get(0);
            }
            if (oldPk == null || oldPk.equals(newPk)) {
                continue;
            }
            execute(entity, "update " + t + " set " + parent + " = ? where " + parent + " = ? and " + createOrg
                    + " = ? and fid <> ?", newPk, oldPk, orgId, newPk);
            boolean leaf = longs(entity, "select fid from " + t + " where " + parent + " = ?", newPk).isEmpty();
            execute(entity, "update " + t + " set " + type.getProperty("isleaf").getAlias() + " = ? where fid = ?",
                    leaf, newPk);
        }
    }
}
