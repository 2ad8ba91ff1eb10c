/*
 * Cleans up organisation assignment data after base data records are deleted. The public handler
 * passes new-model entities to BaseDataCommonService, one call per creating org. For the older
 * model it works directly on three companion tables named from the entity alias: usage
 * registration, exclusion and use range. For records that are not their own master, it restores
 * use ranges and removes exclusions held by a superior organisation's copy of the same master. The
 * private helpers prefetch exclusion rows and version counts in batches. Each database step runs
 * in its own new transaction, and failures are logged, not thrown.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

@SdkInternal
public class BaseDataDeleteAdapter {

    /**
     * Shared logger; every failure caught in the handler ends here instead of reaching the caller.
     */
    private static Log logger = LogFactory.getLog(BaseDataDeleteAdapter.class);

    /**
     * 处理使用组织。
     */
    public static void baseDataDeleteHandler(final DynamicObject[] dataInfos) {
        // 数据有空
        if (null == dataInfos || 0 == dataInfos.length) {
            // The entity type is read from the first element, so an empty array cannot proceed.
            return;
        }

        // 新基础资料处理
        final String entity = dataInfos[0].getDataEntityType().getName();
        // New-model entities skip all table work below; every record is treated as having the
        // first record's entity type.
        if (BaseDataCommonService.isNewModel(entity)) {
            // Grouping by creating org makes deleteData run once per org, e.g. records from orgs
            // 7, 7 and 9 give two calls, with two records and one record.
            Map<Long, List<DynamicObject>> orgDataMap = Arrays.stream(dataInfos).collect(
                    Collectors.groupingBy(data -> AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "createorg")));
            BaseDataCommonService service = new BaseDataCommonService();
            for (Map.Entry<Long, List<DynamicObject>> entry : orgDataMap.entrySet()) {
                service.deleteData(entry.getValue().toArray(new DynamicObject[0]), entity, entry.getKey());
            }
            return;
        }

        // 获取路由
        final IDataEntityType dt = dataInfos[0].getDataEntityType();
        final DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        final String tableName = dt.getAlias();
        // Companion tables are named by suffixing the alias with UseReg, Exc and _U.
        final String useRegTableName = tableName + "UseReg";
        final String excTableName = tableName + "Exc";
        final String useRangeTableName = tableName + "_U";
        // Primary keys of all deleted records, used as the IN list against FDataID in each
        // companion table.
        final Object[] pks = Arrays.stream(dataInfos).map(DataEntityBase::getPkValue).toArray();

        // 从登记表和使用范围表中删除数据
        try (final TXHandle h = TX.requiresNew()) {
            // Runs in a new transaction independent of any caller transaction; an exception is
            // only logged, so the handler continues even if these rows remain.
            SqlBuilder builder = new SqlBuilder();
            builder.append("delete from ").append(useRegTableName).append("where").appendIn("FDataID", pks);
            DB.execute(dbRoute, builder);
            builder = new SqlBuilder();
            builder.append("delete from ").append(useRangeTableName).append("where").appendIn("FDataID", pks);
            DB.execute(dbRoute, builder);
        } catch (Exception e) {
            logger.error(e);
        }

        // Entities for which isNoneCustomEntity holds stop here, keeping their exclusion rows and
        // skipping assignment recovery and cache clearing.
        if (BaseDataServiceHelper.isNoneCustomEntity(entity)) {
            return;
        }

        // 从排除表中删除数据
        try (final TXHandle h = TX.requiresNew()) {
            // Exclusions recorded against the deleted records are dropped in a separate
            // transaction, so a failure here does not undo the deletes above.
            SqlBuilder builder = new SqlBuilder();
            builder.append("delete from ").append(excTableName).append("where").appendIn("FDataID", pks);
            DB.execute(dbRoute, builder);
        } catch (Exception e) {
            logger.error(e);
        }

        try {


            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            if (null == ctrlView) {
                // The exception is caught by the outer catch and only logged, so a missing control
                // view skips recovery and cache clearing without reaching the caller.
                throw new KDBizException(
                        String.format(ResManager.loadKDString("无法找到%s对应的控制视图。",
                                "BaseDataDeleteAdapter_0", "bos-mservice-bd"), entity));
            }

            boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entity);
            // Stays empty when versioning is off, so the history check in the loop never skips a
            // record.
            Map<String, Long> historyDataCountMap = Collections.emptyMap();
            if (enableVersion) {
                historyDataCountMap = getHistoryDataCountMap(dataInfos, tableName, dbRoute, entity);
            }

            // Starts true and is ANDed with each extension service's answer: answers true and
            // false end false, and no services leave it true. AtomicBoolean is used because a
            // lambda cannot reassign a local variable.
            AtomicBoolean restoreAssignRel = new AtomicBoolean(true);
            //判断扩展服务是否都允许恢复分配关系，任一为false则不恢复
            BaseDataBusinessServiceUtils.getBaseDataUseRangeExtServices(entity).forEach(extService -> {
                try (EntityTraceSpan span = EntityTracer.create("BaseDataDeleteAdapter", "isWriteExtRel")) {
                    if (span.isRealtime()) {
                        span.addLocaleTag("entityId", entity);
                        span.addLocaleTag("IBaseDataUseRangeExtService", extService.getClass());
                    }
                    restoreAssignRel.set(restoreAssignRel.get() && extService.isRestoreAssignRel(entity));
                }
            });

            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
            // Creating orgs of records that are not their own master; only these can have
            // assignments from a superior copy to restore.
            Set<Long> orgIds = Arrays.stream(dataInfos)
                    .filter(v -> !Objects.equals(v.getPkValue(),
                            AbstractBaseDataService.getLongPropertyFromDynamicObject(v, masterIdPropName)))
                    .mapToLong(v -> AbstractBaseDataService.getLongPropertyFromDynamicObject(v, "createorg")).boxed().collect(Collectors.toSet());
            // Maps each of those orgs to its subordinates in the control view; subordinates later
            // receive shared use ranges and have their filter cache cleared.
            Map<Long, List<Long>> allSubordinateOrgMap = OrgUnitServiceHelper.getAllSubordinateOrgMap((Long) ctrlView.getPkValue(), new ArrayList<>(orgIds), true);
            // Each list holds {useOrgId, dataId} pairs in the order the batched SQL placeholders
            // expect. Recover pairs are copied from registration into use range, delete pairs are
            // removed from the exclusion table, and cushare pairs are inserted directly into use
            // range.
            List<Object[]> recoverParamsList = new ArrayList<>(10);
            List<Object[]> deleteParamsList = new ArrayList<>(10);
            List<Object[]> recoverParamCushareList = new ArrayList<>(10);


            // Fetched once for the whole batch as {dataId, createOrgId, useOrgId, masterId} rows,
            // so the loop below runs no per-record exclusion query.
            List<Long[]> allExcData = getAllExcData(dataInfos, excTableName, dbRoute, entity, tableName);

            for (DynamicObject dataInfo : dataInfos) {
                Long masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(dataInfo, masterIdPropName);

                //判断本来就是基线，不做特殊处理
                if (dataInfo.getPkValue().equals(masterId)) {
                    // A record whose key equals its master id is the master itself and inherits
                    // nothing from a superior copy.
                    continue;
                }

                Long createOrgPk = AbstractBaseDataService.getLongPropertyFromDynamicObject(dataInfo, "createorg");
                // The key format matches getHistoryDataCountMap, e.g. master 100 and org 7 give
                // "100_7". A positive count means rows for that pair still exist, so that record's
                // assignments are left untouched.
                String key = masterId + "_" + createOrgPk;
                if (historyDataCountMap.get(key) != null && historyDataCountMap.get(key) > 0) {
                    continue;
                }


                // The strategy comes from the master record, not the deleted copy.
                DynamicObject masterObj = BusinessDataServiceHelper.loadSingle(masterId, entity);
                String strategy = masterObj.getString("ctrlstrategy");
                //分配排除表处理

                if (CollectionUtils.isNotEmpty(allExcData) && ("1".equals(strategy) || "6".equals(strategy))) {
                    String viewNum = ctrlView.getString("number");
                    List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNum, createOrgPk);
                    boolean founded = false;
                    // Superior orgs are scanned from the end of the list backward. The first one
                    // with an exclusion row for the same master and the deleting org as its use
                    // org wins, and both loops then stop, so at most one exclusion row is handled
                    // per record.
                    for (int i = superiorOrgs.size() - 1; i >= 0; i--) {
                        Long superiorOrg = superiorOrgs.get(i);
                        for (Long[] excData : allExcData) {
                            Long createOrgId = excData[1];
                            Long mstId = excData[3];
                            if (createOrgId.equals(superiorOrg) && Objects.equals(mstId, masterId)
                                    && createOrgPk.equals(excData[2])) {
                                founded = true;

                                Long dataId = excData[0];
                                Long useOrgId = excData[2];
                                Object[] params = {useOrgId, dataId};
                                // 垂直共享恢复组织在所有下级组织有效
                                deleteParamsList.add(params);
                                // Strategy 6 pairs go to the direct-insert list: once for the
                                // exclusion's use org, and once for each listed subordinate of the
                                // deleting org, e.g. subordinates 11 and 12 add {11, d} and {12,
                                // d}.
                                if ("6".equals(strategy)) {
                                    recoverParamCushareList.add(params);
                                    List<Long> subordinateOrgList = allSubordinateOrgMap.get(createOrgPk);
                                    if (CollectionUtils.isNotEmpty(subordinateOrgList)) {
                                        for (Long orgId : subordinateOrgList) {
                                            if (!ifOrgIdAndPkIdInParamList(orgId, dataId, recoverParamCushareList)) {
                                                recoverParamCushareList.add(new Object[]{orgId, dataId});
                                            }
                                        }
                                    }
                                } else {
                                    // Other strategies restore only the exclusion's use org
                                    // through the registration-copy insert, skipping duplicate
                                    // pairs.
                                    if (!ifOrgIdAndPkIdInParamList(useOrgId, dataId, recoverParamsList)) {
                                        recoverParamsList.add(params);
                                    }
                                }
                                break;
                            }
                        }
                        if (founded) {
                            break;
                        }
                    }
                }
                // Strategy 2 always, and strategies 5 and 7 only without versioning, restore the
                // creating org's use of the master record and clear its exclusion.
                boolean isNotAssignType = "7".equals(strategy) || "5".equals(strategy);
                boolean recoverUseRel = !enableVersion && isNotAssignType;
                if ("2".equals(strategy) || recoverUseRel) {
                    if (!ifOrgIdAndPkIdInParamList(createOrgPk, masterId, recoverParamsList)) {
                        recoverParamsList.add(new Object[]{createOrgPk, masterId});
                    }
                    deleteParamsList.add(new Object[]{createOrgPk, masterId});
                }
            }
            // All recovery writes share one new transaction, so they commit or roll back together;
            // an exception goes to the outer catch and also skips cache clearing.
            try (final TXHandle h = TX.requiresNew()) {
                // When any extension service refused restoration, the registration rows for these
                // pairs are deleted instead of copied into the use range.
                if (CollectionUtils.isNotEmpty(recoverParamsList) && restoreAssignRel.get()) {
                    String recoverUseRangeSql = " insert into " + useRangeTableName
                            + "(fdataid, fuseorgid)  select fdataid, fuseorgid from  "
                            + useRegTableName + " where fuseorgid = ? and fdataid = ?  ";
                    DB.executeBatch(dbRoute, recoverUseRangeSql, recoverParamsList);
                } else if(!restoreAssignRel.get() && CollectionUtils.isNotEmpty(recoverParamsList)) {
                    DB.executeBatch(dbRoute, "delete from " + useRegTableName + " where FUseOrgID = ? and FDataID = ? ", recoverParamsList);
                }
                if (CollectionUtils.isNotEmpty(recoverParamCushareList)) {
                    String recoverUseRangeCuShareSql = " insert into " + useRangeTableName
                            + "(fuseorgid,fdataid ) values (?,?); ";
                    DB.executeBatch(dbRoute, recoverUseRangeCuShareSql, recoverParamCushareList);
                }
                // Exclusions are removed for every matched pair regardless of the restore flag.
                if (CollectionUtils.isNotEmpty(deleteParamsList)) {
                    DB.executeBatch(dbRoute, "delete from " + excTableName + " where FUseOrgID = ? and FDataID = ? ", deleteParamsList);
                }
            }

            // Cached filters are cleared for the deleting orgs and all their subordinates, whose
            // visible data may have changed.
            Set<Long> clearOrgSet = new HashSet<>(orgIds);
            allSubordinateOrgMap.values().forEach(subordinateOrgs -> {
                if (null != subordinateOrgs) {
                    clearOrgSet.addAll(subordinateOrgs);
                }
            });
            BaseDataCtrlCache.clearBaseDataFilter(entity, clearOrgSet);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Scans the whole list for a pair whose elements 0 and 1 equal the given org and data id;
     * callers use it to keep parameter lists free of duplicate pairs.
     */
    private static boolean ifOrgIdAndPkIdInParamList(Long orgId, Long dataPk, List<Object[]> recoverParamsList) {
        boolean ifExsis = false;
        for (Object[] tempParam : recoverParamsList) {
            Object tempOrgId = tempParam[0];
            Object tempDataPk = tempParam[1];
            if (tempOrgId.equals(orgId) && tempDataPk.equals(dataPk)) {
                ifExsis = true;
                break;
            }
        }
        return ifExsis;
    }

    /**
     * Loads exclusion rows held by the nearest superior copy of the same master for any of the
     * deleting orgs, for non-master records whose master has strategy 1 or 6. Returns an empty
     * list when nothing qualifies.
     */
    private static List<Long[]> getAllExcData(DynamicObject[] dataInfos, String baseDataExcTableName, DBRoute dbRoute, String entity, String tableName) {
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        if (null == dataInfos || dataInfos.length <= 0) {
            return new ArrayList<>(1);
        }

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);

        List<Long> masterIds = new ArrayList<>(dataInfos.length);
        List<Long> createOrgList = new ArrayList<>(dataInfos.length);
        for (DynamicObject dataInfo : dataInfos) {

            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, masterIdPropName);
            //判断本来就是基线，不做特殊处理
            if (dataInfo.getPkValue().equals(masterId)) {
                continue;
            }
            DynamicObject createOrg = dataInfo.getDynamicObject("createorg");
            createOrgList.add((Long) createOrg.getPkValue());
            masterIds.add(masterId);
        }
        Map<Long, String> id2CtrlStrategyMap = Collections.emptyMap();
        Map<Long, List<Long>> allSuperiorOrgListMap = Collections.emptyMap();
        Map<String, Long> masterIdCreateOrg2DataId = Collections.emptyMap();
        Map<String, List<Long>> masterIdCreateOrg2Id = new HashMap<>(16);
        boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entity);
        if (CollectionUtils.isNotEmpty(masterIds)) {
            String selectField = FieldPropUtils.getSelectField(new String[]{
                    "id", masterIdPropName, "ctrlstrategy"
            });
            QFilter[] masterIdFilter = new QFilter[]{
                    new QFilter(masterIdPropName, "in", masterIds)
            };
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity, selectField, masterIdFilter);
            // Keyed by row id but later looked up by master id; the master row's own id equals the
            // master id, so the master's strategy is the one found.
            id2CtrlStrategyMap = dynamicObjects.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("ctrlstrategy")));

            // Superior orgs of each creating org within the control view, fetched in one call for
            // the batch.
            allSuperiorOrgListMap = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), createOrgList);
            List<Long> allSuperiorOrgs = allSuperiorOrgListMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            // Finds every copy of the same masters created by any of those superior orgs.
            QFilter[] filters = new QFilter[]{new QFilter("createorg", "in", allSuperiorOrgs), new QFilter(masterIdPropName, "in", masterIds)};
            String selectFields = FieldPropUtils.getSelectField(new String[]{
                    "id", masterIdPropName, "createorg"
            });
            DynamicObjectCollection superiorDataCol = QueryServiceHelper.query(entity, selectFields, filters);
            // 启用版本时，同一主数据和创建组织可能对应多行数据
            if (enableVersion) {
                superiorDataCol.forEach(row -> {
                    String key = row.getLong(masterIdPropName) + "_" + row.getLong("createorg");
                    masterIdCreateOrg2Id.computeIfAbsent(key, k -> new ArrayList<>(10)).add(row.getLong("id"));
                });
            } else {
                // Without versioning, each master and org pair must map to one row;
                // Collectors.toMap throws IllegalStateException on a duplicate key.
                masterIdCreateOrg2DataId = superiorDataCol.stream().collect(Collectors.toMap(data -> data.getLong(masterIdPropName) + "_" + data.getLong("createorg"), data -> data.getLong("id")));
            }
        }
        Set<Long> dataIds = new HashSet<>(dataInfos.length);
        Set<Long> createOrgIds = new HashSet<>(dataInfos.length);
        for (DynamicObject dataInfo : dataInfos) {
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, masterIdPropName);
            //判断本来就是基线，不做特殊处理
            if (dataInfo.getPkValue().equals(masterId)) {
                continue;
            }

            DynamicObject createOrg = dataInfo.getDynamicObject("createorg");

            String strategy = id2CtrlStrategyMap.get(masterId);
            if (!("1".equals(strategy) || "6".equals(strategy))) {
                continue;
            }
            List<Long> superiorOrgList = allSuperiorOrgListMap.get((Long) createOrg.getPkValue());
            if (enableVersion) {
                // With versioning, all version rows of the nearest superior copy are collected.
                dataIds.addAll(getSuperDataIds(masterIdCreateOrg2Id, masterId, superiorOrgList));
            } else {
                Long superDataId = getSuperDataId(masterIdCreateOrg2DataId, masterId, superiorOrgList);
                if (superDataId != null) {
                    dataIds.add(superDataId);
                }
            }
            // The deleting org is recorded as a use org to search for in the exclusion table.
            createOrgIds.add((Long) createOrg.getPkValue());
        }
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(createOrgIds)) {
            return new ArrayList<>(1);
        }
        // Exclusion rows are matched on use org and data id, and joined to the base table to carry
        // the master id the caller matches on.
        SqlBuilder getSupExcSql = new SqlBuilder();
        getSupExcSql.append("select e.fdataid,e.fcreateorgid,e.fuseorgid,t.fmasterid from ")
                .append(baseDataExcTableName).append("e")
                .append("join ").append(tableName).append(" t on t.fid  = e.fdataid where")
                .appendIn("e.fuseorgid", createOrgIds.toArray()).append(" and ").appendIn("e.fdataid",
                        dataIds.toArray());

        return DB.query(dbRoute, getSupExcSql, rs -> {
            List<Long[]> list = new ArrayList<>(16);
            while (rs.next()) {
                long dataId = rs.getLong(1);
                long createOrgId = rs.getLong(2);
                long useOrgId = rs.getLong(3);
                long masterId = rs.getLong(4);
                // The column order fixes the array layout that the caller indexes as 0 to 3.
                list.add(new Long[]{dataId, createOrgId, useOrgId, masterId});
            }
            return list;
        });
    }

    /**
     * Walks superiorOrgList backward and returns the first data id stored for masterId and that
     * org, or null when none matches. For example, list [1, 5, 8] tries the keys for 8, then 5,
     * then 1.
     */
    private static Long getSuperDataId(Map<String, Long> masterIdCreateOrg2DataId, Long masterId, List<Long> superiorOrgList) {
        Long superDataId = null;
        for (int i = superiorOrgList.size() - 1; i >= 0; i--) {
            superDataId = masterIdCreateOrg2DataId.get(masterId + "_" + superiorOrgList.get(i));
            if (null != superDataId) {
                return superDataId;
            }
        }
        return superDataId;
    }

    /**
     * Uses the same backward search as getSuperDataId, returning the id list for that org or an
     * empty list.
     */
    private static List<Long> getSuperDataIds(Map<String, List<Long>> masterIdCreateOrg2Id, Long masterId, List<Long> superiorOrgList) {
        for (int i = superiorOrgList.size() - 1; i >= 0; i--) {
            List<Long> superDataIds = masterIdCreateOrg2Id.get(masterId + "_" + superiorOrgList.get(i));
            if (CollectionUtils.isNotEmpty(superDataIds)) {
                return superDataIds;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * Counts base table rows per master and creating org for the non-master records in the batch.
     */
    private static Map<String, Long> getHistoryDataCountMap(DynamicObject[] dataInfos, String baseDataTableName, DBRoute
            dbRoute, String entity) {
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        List<Object> masterIdList = new ArrayList<>(dataInfos.length);
        List<Object> createOrgIdList = new ArrayList<>(dataInfos.length);
        for (DynamicObject dataInfo : dataInfos) {
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, masterIdPropName);
            //判断本来就是基线，不做特殊处理
            if (dataInfo.getPkValue().equals(masterId)) {
                continue;
            }
            masterIdList.add(masterId);
            createOrgIdList.add(BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, "createorg"));
        }
        // When the batch holds only masters there is nothing to count; the empty map makes the
        // caller's history check pass every record.
        if (masterIdList.size() == 0) {
            return new HashMap<>(0);
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append(" select fid, fmasterid, fcreateorgid from ");
        builder.append(baseDataTableName);
        builder.append(" where ");
        // The two IN lists are independent, so rows for cross combinations are counted too; the
        // caller reads only the exact pairs of its own records.
        builder.appendIn("fmasterid", masterIdList);
        builder.append(" and ");
        builder.appendIn("fcreateorgid", createOrgIdList);

        return DB.query(dbRoute, builder, rs -> {
            Map<String, Long> historyDataCountMap = new HashMap<>(dataInfos.length);
            while (rs.next()) {
                // merge starts each key at 1 and adds 1 for each further row, e.g. three rows for
                // master 100 and org 7 give "100_7" = 3.
                historyDataCountMap.merge(rs.getLong("fmasterid") + "_" + rs.getLong("fcreateorgid"), 1L, Long::sum);
            }
            return historyDataCountMap;
        });
    }
}
