// Stand-in for the host platform's BaseDataCustomService, written from its callers.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.basedata.service.internal.BaseDataOrgRelationAdapter;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.internal.BaseDataSupplementService;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Individualisation in the new model: a saved copy of a record, owned by a use org, takes the
 * record's place there in the companion tables (aliasUseReg, alias_U, aliasExc).
 */
public class BaseDataCustomService extends AbstractBaseDataService {

    private static final String REG_COLUMNS =
            "fdataid, fuseorgid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign, fassignorgid, fmasterid";

    private final String entity;

    public BaseDataCustomService(String entity) {
        this.entity = entity;
    }

    /** The copy gets no index of its own yet; it records its source and the source's index. */
    public void setIndexAndSourceId(DynamicObject newData, Long srcPk) {
        DynamicObject src = QueryServiceHelper.queryOne(entity, "bitindex", new QFilter[] {new QFilter("id", "=", srcPk)});
        newData.set("bitindex", null);
        newData.set("sourcedata", srcPk);
        newData.set("srcindex", src == null ? null : src.get("bitindex"));
    }

    /** After the copy of sourcedata is saved for the use org: see {@link #takeOver}. */
    public void handleCustomBaseData(String entity, Long useOrgId, DynamicObject newData) {
        takeOver(useOrgId, getLongPropertyFromDynamicObject(newData, "sourcedata"), newData);
    }

    /**
     * Pairs of (source, copy): copies still sharing their source's pk are cloned into new records of
     * the use org; new copies are saved and take their sources' place. Returns failures by copy id.
     */
    public Map<Long, String> batchCustomBaseData(String entity, Long useOrgId, List<DynamicObject[]> pairs) {
        String masterProp = BaseDataServiceHelper.getMasterIdPropName(entity);
        new BaseDataSupplementService().individualizeSupplement(entity, pairs);
        List<DynamicObject> unsaved = new ArrayList<>();
        for (DynamicObject[] pair : pairs) {
            if (pair[0] == null || pair[1] == null) {
                continue;
            }
            if (Objects.equals(pair[0].getPkValue(), pair[1].getPkValue())) {
                pair[1] = (DynamicObject) new CloneUtils(true, true).clone(pair[1]);
                pair[1].set("id", null);
                pair[1].set("createorg", useOrgId);
                pair[1].set(masterProp, pair[0].get(masterProp));
                BaseDataSupplementService.supplement(entity, pair[1], useOrgId);
            }
            Object pk = pair[1].getPkValue();
            if (pk == null || Objects.equals(pk, 0L)) {
                setIndexAndSourceId(pair[1], (Long) pair[0].getPkValue());
                unsaved.add(pair[1]);
            }
        }
        if (!unsaved.isEmpty()) {
            SaveServiceHelper.save(unsaved.toArray(new DynamicObject[0]));
        }
        Map<Long, String> failed = new HashMap<>();
        Map<Long, String> failedDetail = new HashMap<>();
        List<Long> oldIds = new ArrayList<>();
        List<Long> inner = new ArrayList<>();
        Map<Long, Long> oldToNew = new HashMap<>();
        for (DynamicObject[] pair : pairs) {
            if (pair[0] == null || pair[1] == null) {
                continue;
            }
            Long oldId = (Long) pair[0].getPkValue();
            Long newId = (Long) pair[1].getPkValue();
            oldIds.add(oldId);
            if (pair[0].getString("ctrlstrategy") == null || pair[0].getString("ctrlstrategy").isBlank()) {
                failed.put(newId, "The control strategy of the record is blank.");
                failedDetail.put(oldId, failed.get(newId));
                continue;
            }
            takeOver(useOrgId, oldId, pair[1]);
            if (BaseDataCommonService.isTreeType(entity) && !pair[1].getBoolean("isleaf")) {
                inner.add(newId);
                oldToNew.put(oldId, newId);
            }
        }
        if (!inner.isEmpty() && TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            new TreeBaseDataCommonService(entity).correctTreeDataHierarchy(useOrgId, inner, oldToNew);
        }
        Map<String, Object> context = BDCtrlLogHelper.THREAD_LOCAL.get();
        if (context == null || context.get("source") == null) {
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.OTHER);
        }
        BDCtrlLogHelper.saveIndividualizeLog(entity, oldIds, useOrgId, failedDetail);
        return failed;
    }

    /** A version copy of a versioned record: registered for and used by its org ('6': and its subordinates). */
    public void saveHistoryInfo(Long useOrgId, DynamicObject newData) {
        Long newPk = (Long) newData.getPkValue();
        String strategy = newData.getString("ctrlstrategy");
        String t = table(entity);
        List<Long> orgs = new ArrayList<>(Collections.singletonList(useOrgId));
        if ("6".equals(strategy)) {
            orgs.addAll(subordinates(useOrgId));
        }
        try (TXHandle h = TX.required()) {
            insertMissing(entity, t + "UseReg", REG_COLUMNS, Collections.singletonList(new Object[] {newPk, useOrgId,
                    useOrgId, useOrgId, strategy, "0", 0L, getLongPropertyFromDynamicObject(newData, masterProp())}));
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entity, Collections.singletonList(newPk), orgs);
        }
        BaseDataCtrlCache.clearBaseDataFilter(entity, new HashSet<>(orgs));
    }

    /**
     * The saved copy takes the source's place for the use org and, by the source's strategy, for its
     * subordinates ('6': all of them; '1'/'3': those the source is registered for, where the copy is
     * registered as assigned by the use org). In each org: the copy is in the use range, the source is
     * excluded (the exclusion names the copy) and out of the use range.
     */
    private void takeOver(Long useOrgId, Long srcPk, DynamicObject copy) {
        String t = table(entity);
        Long newPk = (Long) copy.getPkValue();
        DynamicObject src = QueryServiceHelper.queryOne(entity, "createorg.id, ctrlstrategy",
                new QFilter[] {new QFilter("id", "=", srcPk)});
        String strategy = src.getString("ctrlstrategy");
        Long masterId = getLongPropertyFromDynamicObject(copy, masterProp());
        List<Object[]> regs = new ArrayList<>();
        regs.add(new Object[] {newPk, useOrgId, useOrgId, useOrgId, copy.getString("ctrlstrategy"), "0", 0L, masterId});
        List<Long> orgs = new ArrayList<>(Collections.singletonList(useOrgId));
        if ("6".equals(strategy)) {
            orgs.addAll(subordinates(useOrgId));
        } else if ("1".equals(strategy) || "3".equals(strategy)) {
            List<Long> subs = subordinates(useOrgId);
            if (!subs.isEmpty()) {
                for (Long org : longs(entity, "select fuseorgid from " + t + "UseReg where fdataid = ? and fuseorgid in ("
                        + marks(subs.size()) + ")", srcPk, subs)) {
                    orgs.add(org);
                    regs.add(new Object[] {newPk, org, useOrgId, useOrgId, copy.getString("ctrlstrategy"), "1",
                            useOrgId, masterId});
                }
            }
        }
        List<Object[]> excs = new ArrayList<>();
        orgs.forEach(org -> excs.add(new Object[] {srcPk, org, src.getLong("createorg.id"), newPk}));
        try (TXHandle h = TX.required()) {
            insertMissing(entity, t + "UseReg", REG_COLUMNS, regs);
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entity, Collections.singletonList(newPk), orgs);
            insertMissing(entity, t + "Exc", "fdataid, fuseorgid, fcreateorgid, fnewdataid", excs);
            DB.executeBatch(route(entity), "delete from " + t + "_U where fdataid = ? and fuseorgid = ?",
                    pairsOf(srcPk, orgs));
        }
        BaseDataCtrlCache.clearBaseDataFilter(entity, new HashSet<>(orgs));
        BaseDataCtrlCache.updateIsHasIndividualData(entity, true);
    }

    private String masterProp() {
        return BaseDataServiceHelper.getMasterIdPropName(entity);
    }

    private List<Long> subordinates(Long orgId) {
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        return view == null ? new ArrayList<>() : OrgUnitServiceHelper.getAllSubordinateOrgs(view.getLong("id"),
                new ArrayList<>(Collections.singletonList(orgId)), false);
    }

    private static List<Object[]> pairsOf(Long dataId, List<Long> orgs) {
        List<Object[]> list = new ArrayList<>();
        orgs.forEach(org -> list.add(new Object[] {dataId, org}));
        return list;
    }
}
