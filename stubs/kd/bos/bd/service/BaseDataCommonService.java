// Stand-in for the host platform's BaseDataCommonService, written from its callers.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Use-range filters and queries of the new model (a type whose metadata declares bitindex). It keeps
 * the same companion tables as the old model: aliasUseReg, alias_U, aliasExc.
 */
public class BaseDataCommonService extends AbstractBaseDataService {

    /** Whether filters first lift an org that is no control unit to its control unit. */
    private boolean reloadOrg = true;

    public static boolean isNewModel(String entity) {
        return type(entity).getProperties().get("bitindex") != null;
    }

    /** A tree type has a parent that references the type itself. */
    public static boolean isTreeType(String entity) {
        IDataEntityProperty parent = type(entity).getProperties().get("parent");
        return parent instanceof BasedataProp && entity.equals(((BasedataProp) parent).getBaseEntityId());
    }

    public void setReloadOrg(boolean reloadOrg) {
        this.reloadOrg = reloadOrg;
    }

    public QFilter getBaseDataFilter(String entity, Long orgId) {
        return useRangeFilter(entity, Collections.singletonList(orgId), true, false);
    }

    public QFilter getBaseDataFilterNoAudit(String entity, Long orgId) {
        return useRangeFilter(entity, Collections.singletonList(orgId), false, false);
    }

    public QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean isRemoveDup) {
        return useRangeFilter(entity, orgIds, true, isRemoveDup);
    }

    public QFilter getLookUpListFilter(String entity, Long orgId, QFilter customFilter) {
        return getLookUpListFilter(entity, Collections.singletonList(orgId), customFilter);
    }

    public QFilter getLookUpListFilter(String entity, List<Long> orgIds, QFilter customFilter) {
        QFilter filter = useRangeFilter(entity, orgIds, true, false);
        return customFilter == null ? filter : filter.and(customFilter);
    }

    /**
     * Global-share records ('5', audited when asked) or records in the use range of the orgs; with
     * isRemoveDup and several orgs, copies are taken as their masters so that each master shows once.
     */
    private QFilter useRangeFilter(String entity, List<Long> orgIds, boolean audited, boolean isRemoveDup) {
        if (reloadOrg) {
            orgIds = getSupCtrlUnitIfIsUnCtrlUint(entity, orgIds);
        }
        String t = table(entity);
        List<Long> ids = orgIds.isEmpty() ? new ArrayList<>()
                : longs(entity, "select fdataid from " + t + "_U where fuseorgid in (" + marks(orgIds.size()) + ")", orgIds);
        if (isRemoveDup && orgIds.size() > 1 && !ids.isEmpty()) {
            ids = longs(entity, "select " + BaseDataServiceHelper.getMasterIdFieldName(entity) + " from " + t
                    + " where fid in (" + marks(ids.size()) + ")", ids);
        }
        String share = "select fid from " + t + " where fctrlstrategy = '5'" + (audited ? auditedSql(entity) : "");
        Set<Long> all = new LinkedHashSet<>(longs(entity, share));
        all.addAll(ids);
        return new QFilter("id", "in", all);
    }

    /** The org itself when it is a control unit of the type's control view, else its nearest superior one. */
    public Long getSupCtrlUnitIfIsUnCtrlUint(String entity, Long orgId) {
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        if (view == null || orgId == null) {
            return orgId;
        }
        return liftOrg(orgId, view, ctrlUnits(view));
    }

    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entity, List<Long> orgIds) {
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        if (view == null) {
            return new ArrayList<>(orgIds);
        }
        Set<Long> units = ctrlUnits(view);
        Set<Long> lifted = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            lifted.add(liftOrg(orgId, view, units));
        }
        return new ArrayList<>(lifted);
    }

    private static Set<Long> ctrlUnits(DynamicObject view) {
        Set<Long> units = new HashSet<>();
        QFilter[] filters = {new QFilter("view.id", "=", view.getLong("id")), new QFilter("isctrlunit", "=", true)};
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id", filters)) {
            units.add(row.getLong("org.id"));
        }
        return units;
    }

    private static Long liftOrg(Long orgId, DynamicObject view, Set<Long> units) {
        if (units.contains(orgId)) {
            return orgId;
        }
        List<Long> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(view.getString("number"), orgId);
        for (int i = superiors.size() - 1; i >= 0; i--) {
            if (units.contains(superiors.get(i))) {
                return superiors.get(i);
            }
        }
        return orgId;
    }

    /** The values of the property over the records the org may use, as an explicit IN filter. */
    public QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        boolean ref = type(entity).getProperties().get(property) instanceof BasedataProp;
        String field = ref ? property + ".id" : property;
        Set<Object> values = new HashSet<>();
        QFilter[] filters = {getBaseDataFilter(entity, orgId)};
        for (DynamicObject row : QueryServiceHelper.query(entity, field, filters)) {
            values.add(row.get(field));
        }
        return new QFilter(property, "in", values);
    }

    public DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, new QFilter[] {getBaseDataFilter(entity, orgId), filter});
    }

    public Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter,
            String selectFields) {
        return BusinessDataServiceHelper.loadFromCache(entity, selectFields,
                new QFilter[] {getBaseDataFilter(entity, orgId), filter});
    }

    public DynamicObjectCollection queryBaseDataByDate(String entity, Long orgId, QFilter filter, String selectFields,
            Date date) {
        return QueryServiceHelper.queryByDate(entity, selectFields,
                new QFilter[] {getBaseDataFilter(entity, orgId), filter}, date);
    }

    /**
     * Deletes the records of one creating org with their companion rows. Where a deleted record was
     * an org's copy, the records it had replaced there (exclusions naming it as the new data) come back
     * into that org's use range.
     */
    public void deleteData(DynamicObject[] data, String entity, Long createOrgId) {
        if (data == null || data.length == 0) {
            return;
        }
        String t = table(entity);
        List<Object> pks = Arrays.asList(Arrays.stream(data).map(DynamicObject::getPkValue).toArray());
        String in = " in (" + marks(pks.size()) + ")";
        List<Object[]> restored = rows(entity, "select fdataid, fuseorgid from " + t + "Exc where fnewdataid" + in, pks);
        Set<Long> orgs = new HashSet<>(Collections.singleton(createOrgId));
        try (TXHandle h = TX.required()) {
            execute(entity, "delete from " + t + "UseReg where fdataid" + in, pks);
            execute(entity, "delete from " + t + "_U where fdataid" + in, pks);
            execute(entity, "delete from " + t + "Exc where fdataid" + in + " or fnewdataid" + in, pks, pks);
            execute(entity, "delete from " + t + "_r3 where fid" + in, pks);
            MainEntityType type = type(entity);
            deleteRows(entity, type, type.getProperty(type.getPrimaryKey().getName()).getAlias(), marks(pks.size()), pks);
            List<Object[]> ranges = new ArrayList<>();
            for (Object[] r : restored) {
                if (!pks.contains(((Number) r[0]).longValue())) {
                    ranges.add(new Object[] {((Number) r[0]).longValue(), ((Number) r[1]).longValue()});
                    orgs.add(((Number) r[1]).longValue());
                }
            }
            insertMissing(entity, t + "_U", "fdataid, fuseorgid", ranges);
        }
        BaseDataCtrlCache.clearBaseDataFilter(entity, orgs);
    }

    /** Deletes the rows of the type whose column is in (keys), the rows of its entries first. */
    private static void deleteRows(String entity, DynamicObjectType type, String column, String keys, List<Object> pks) {
        String pk = type.getProperty(type.getPrimaryKey().getName()).getAlias();
        for (ICollectionProperty entry : type.getProperties().getCollectionProperties(true)) {
            if (entry instanceof EntryProp) {
                deleteRows(entity, (DynamicObjectType) entry.getItemType(), ((EntryProp) entry).getParentAlias(),
                        "select " + pk + " from " + type.getAlias() + " where " + column + " in (" + keys + ")", pks);
            }
        }
        execute(entity, "delete from " + type.getAlias() + " where " + column + " in (" + keys + ")", pks);
    }
}
