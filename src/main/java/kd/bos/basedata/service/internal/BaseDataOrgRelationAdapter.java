/*
 * Registers base data records for their use organizations and gives them a use range. A record is
 * registered in <alias>UseReg and reaches an organization through <alias>_U; rows that are already
 * there are skipped, so every call may repeat earlier ones. All members are static.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * 基础资料组织关系（使用登记、使用范围）工具类
 */
@SdkInternal
public class BaseDataOrgRelationAdapter {

    private static final Log logger = LogFactory.getLog(BaseDataOrgRelationAdapter.class);

    /**
     * 保存使用登记：每个（数据，使用组织）尚无登记时新增一行
     *
     * @param entity       基础资料类型
     * @param dataIds      数据ID
     * @param createOrgId  创建组织
     * @param adminOrgId   管理组织
     * @param useOrgIds    使用组织
     * @param ctrlStrategy 控制策略
     * @param isAssign     是否分配
     */
    public static void saveBaseDataUseReg(String entity, List<Long> dataIds, Long createOrgId, Long adminOrgId,
                                          List<Long> useOrgIds, String ctrlStrategy, boolean isAssign) {
        String fisassign = isAssign ? "1" : "0";
        // fmasterid keeps its default; IndividualizeAdapter.fixExcTable fills it in later.
        insertMissing(entity, "UseReg",
                "(fdataid, fuseorgid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign) values (?,?,?,?,?,?)",
                dataIds, useOrgIds, new Object[]{createOrgId, adminOrgId, ctrlStrategy, fisassign});
    }

    /**
     * 保存使用范围：每个（数据，使用组织）尚无使用范围时新增一行
     *
     * @param entity    基础资料类型
     * @param dataIds   数据ID
     * @param useOrgIds 使用组织
     */
    public static void saveBaseDataUseRange(String entity, List<Long> dataIds, List<Long> useOrgIds) {
        insertMissing(entity, "_U", "(fdataid, fuseorgid) values (?,?)", dataIds, useOrgIds, new Object[0]);
    }

    /**
     * 保存使用范围：给数据在各组织下新增使用范围
     *
     * @param dataInfos 基础资料数据，类型相同
     * @param orgIds    使用组织
     */
    public static void saveBaseDataUseRange(DynamicObject[] dataInfos, List<Long> orgIds) {
        if (dataInfos == null || dataInfos.length == 0) {
            return;
        }
        List<Long> dataIds = Arrays.stream(dataInfos).map(data -> (Long) data.getPkValue())
                .collect(Collectors.toList());
        saveBaseDataUseRange(dataInfos[0].getDataEntityType().getName(), dataIds, orgIds);
    }

    /**
     * Inserts one row into the table of the given suffix for each (data id, use org) pair that is
     * not there yet. The values of each row are the pair followed by the extra values.
     */
    private static void insertMissing(String entity, String suffix, String columnsAndValues, List<Long> dataIds,
                                      List<Long> useOrgIds, Object[] extraValues) {
        if (dataIds == null || dataIds.isEmpty() || useOrgIds == null || useOrgIds.isEmpty()) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());
        String tableName = entityType.getAlias() + suffix;
        // 已存在的（数据，使用组织）
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fdataid, fuseorgid from " + tableName + " where");
        existSql.appendIn("fdataid", dataIds.toArray());
        Set<String> existing = DB.query(dbRoute, existSql, rs -> {
            Set<String> pairs = new HashSet<>(16);
            while (rs.next()) {
                pairs.add(rs.getLong(1) + "_" + rs.getLong(2));
            }
            return pairs;
        });
        List<Object[]> params = new ArrayList<>(dataIds.size() * useOrgIds.size());
        for (Long dataId : dataIds) {
            for (Long useOrgId : useOrgIds) {
                if (existing.add(dataId + "_" + useOrgId)) {
                    Object[] row = new Object[2 + extraValues.length];
                    row[0] = dataId;
                    row[1] = useOrgId;
                    System.arraycopy(extraValues, 0, row, 2, extraValues.length);
                    params.add(row);
                }
            }
        }
        if (!params.isEmpty()) {
            logger.debug("insert " + params.size() + " rows into " + tableName);
            DB.executeBatch(dbRoute, "insert into " + tableName + " " + columnsAndValues, params);
        }
    }
}
