// Stand-in for the host platform's BaseDataMaintenanceService, written from its callers.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedata.service.internal.BaseDataOrgRelationAdapter;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataMaintenanceService extends AbstractBaseDataService {

    private final String entity;

    public BaseDataMaintenanceService(String entity) {
        this.entity = entity;
    }

    /**
     * Rebuilds the use range of each org: the records it created, its registrations and the audited
     * '6' records of its superiors in the control view, less its exclusions (its own records stay).
     */
    public void correctOrgUseData(Set<Long> orgIds) {
        String t = table(entity);
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        try (TXHandle h = TX.required()) {
            for (Long org : orgIds) {
                execute(entity, "delete from " + t + "_U where fuseorgid = ?", org);
                String notExcluded = " not in (select fdataid from " + t + "Exc where fuseorgid = ?)";
                Set<Long> ids = new LinkedHashSet<>(longs(entity, "select fid from " + t + " where fcreateorgid = ?", org));
                ids.addAll(longs(entity, "select fdataid from " + t + "UseReg where fuseorgid = ? and fdataid"
                        + notExcluded, org, org));
                List<Long> superiors = view == null ? new ArrayList<>()
                        : OrgUnitServiceHelper.getAllSuperiorOrgs(view.getString("number"), org);
                if (!superiors.isEmpty()) {
                    ids.addAll(longs(entity, "select fid from " + t + " where fctrlstrategy = '6'" + auditedSql(entity)
                            + " and fcreateorgid in (" + marks(superiors.size()) + ") and fid" + notExcluded,
                            superiors, org));
                }
                BaseDataOrgRelationAdapter.saveBaseDataUseRange(entity, new ArrayList<>(ids),
                        Collections.singletonList(org));
            }
        }
        BaseDataCtrlCache.clearBaseDataFilter(entity, orgIds);
    }
}
