// Stand-in for the host platform's BaseDataRepairService, written from its callers.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.service.internal.BaseDataOrgRelationAdapter;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataRepairService extends AbstractBaseDataService {

    /**
     * After control units change: for the orgs and all their subordinates, the shared-down ('6')
     * part of the use range is made to match the '6' records their superiors created, less exclusions.
     */
    public void repairCushare(String entity, List<Long> orgIds) {
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        if (view == null || orgIds == null || orgIds.isEmpty()) {
            return;
        }
        String t = table(entity);
        List<Long> orgs = OrgUnitServiceHelper.getAllSubordinateOrgs(view.getLong("id"), new ArrayList<>(orgIds), true);
        for (Long org : orgs) {
            List<Long> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(view.getString("number"), org);
            Set<Long> expected = new HashSet<>();
            if (!superiors.isEmpty()) {
                expected.addAll(longs(entity, "select fid from " + t + " where fctrlstrategy = '6'" + auditedSql(entity)
                        + " and fcreateorgid in (" + marks(superiors.size()) + ") and fid not in (select fdataid from "
                        + t + "Exc where fuseorgid = ?)", superiors, org));
            }
            Set<Long> current = new HashSet<>(longs(entity, "select u.fdataid from " + t + "_U u join " + t
                    + " d on d.fid = u.fdataid where u.fuseorgid = ? and d.fctrlstrategy = '6' and d.fcreateorgid <> ?"
                    + " and not exists (select 1 from " + t + "UseReg r where r.fdataid = u.fdataid and r.fuseorgid = ?)",
                    org, org, org));
            List<Object[]> drop = new ArrayList<>();
            current.stream().filter(id -> !expected.contains(id)).forEach(id -> drop.add(new Object[] {id, org}));
            if (!drop.isEmpty()) {
                DB.executeBatch(route(entity), "delete from " + t + "_U where fdataid = ? and fuseorgid = ?", drop);
            }
            List<Long> add = expected.stream().filter(id -> !current.contains(id)).collect(Collectors.toList());
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entity, add, Collections.singletonList(org));
        }
        BaseDataCtrlCache.clearBaseDataFilter(entity, new HashSet<>(orgs));
    }

    /**
     * Where an org's use range holds several rows of one master, keeps one row: the org's own record,
     * else the one of its nearest superior in the control view, else the first.
     */
    public void repairDupUseRang(String entity, List<Long> orgIds, List<Long> masterIds) {
        if (orgIds == null || orgIds.isEmpty() || masterIds == null || masterIds.isEmpty()) {
            return;
        }
        String t = table(entity);
        String m = BaseDataServiceHelper.getMasterIdFieldName(entity);
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        List<Object[]> drop = new ArrayList<>();
        List<Object[]> keepOne = new ArrayList<>();
        for (Long org : new LinkedHashSet<>(orgIds)) {
            List<Long> superiors = view == null ? new ArrayList<>()
                    : OrgUnitServiceHelper.getAllSuperiorOrgs(view.getString("number"), org);
            Map<Long, List<Object[]>> byMaster = new HashMap<>();
            for (Object[] r : rows(entity, "select u.fdataid, d." + m + ", d.fcreateorgid, count(1) from " + t + "_U u join "
                    + t + " d on d.fid = u.fdataid where u.fuseorgid = ? and d." + m + " in (" + marks(masterIds.size())
                    + ") group by u.fdataid, d." + m + ", d.fcreateorgid", org, masterIds)) {
                byMaster.computeIfAbsent(((Number) r[1]).longValue(), k -> new ArrayList<>()).add(r);
            }
            for (List<Object[]> group : byMaster.values()) {
                if (group.size() < 2 && ((Number) group.get(0)[3]).longValue() < 2) {
                    continue;
                }
                Object[] keep = group.get(0);
                for (Object[] r : group) {
                    if (rank(r, org, superiors) < rank(keep, org, superiors)) {
                        keep = r;
                    }
                }
                for (Object[] r : group) {
                    drop.add(new Object[] {((Number) r[0]).longValue(), org});
                }
                keepOne.add(new Object[] {((Number) keep[0]).longValue(), org});
            }
        }
        if (!drop.isEmpty()) {
            DB.executeBatch(route(entity), "delete from " + t + "_U where fdataid = ? and fuseorgid = ?", drop);
            DB.executeBatch(route(entity), "insert into " + t + "_U (fdataid, fuseorgid) values (?, ?)", keepOne);
            Set<Long> orgs = new HashSet<>();
            drop.forEach(r -> orgs.add((Long) r[1]));
            BaseDataCtrlCache.clearBaseDataFilter(entity, orgs);
        }
    }

    /** 0 for the org's own record, then the distance of its creator up the superiors, else the largest. */
    private static int rank(Object[] row, Long org, List<Long> superiors) {
        long creator = ((Number) row[2]).longValue();
        if (creator == org) {
            return 0;
        }
        int i = superiors.lastIndexOf(creator);
        return i < 0 ? Integer.MAX_VALUE : superiors.size() - i;
    }
}
