/*
 * Builds query filters that limit base data to what an organization or user may use, and keeps the
 * per-organization use-range rows behind those filters up to date. Entities that
 * BaseDataCommonService.isNewModel accepts are handed to BaseDataCommonService. All other entities
 * are handled here against tables named from the entity alias: alias_U for use range, aliasUseReg
 * for assigned data and aliasExc for excluded data. A filter combines a condition on ctrlstrategy
 * '5' rows, an _U subquery or join, and a rule from PermissionService. BaseDataCtrlCache flags
 * skip repeated existence queries. refreshBaseDataUseRange rebuilds _U per organization while
 * holding distributed locks, and afterSetCtrlUintHandle deletes unassigned rows after control
 * units change.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.basedata.common.BaseDataCommon;
import kd.bos.bd.ext.IBaseDataUseRangeExtService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless static helper; apart from the logger it holds no fields, so every method depends only
 * on its arguments, RequestContext, metadata, caches and the database.
 */
@SdkInternal
public class BaseDataOrgUseRangAdapter {

	private static Log logger = LogFactory.getLog(BaseDataOrgUseRangAdapter.class);

	/**
	 * Null view id or an empty list returns at once. Both strings must be numeric: the view id is
	 * parsed outside any try, and a non-numeric id escapes as an exception.
	 */
	public static void afterSetCtrlUintHandle(String orgViewId, List<String> orgIdList) {
		if (orgViewId == null || CollectionUtils.isEmpty(orgIdList)) {
			logger.debug("BaseDataOrgUseRangAdapter.afterSetCtrlUnitHandle:orgViewId or orgIdList is null");
			return;
		}
		// 找出所有控制策略中，还在使用这个组织视图
		String selectFields = "id,basedataid.id entityID,ctrlview.treetype";
		QFilter orgViewFilter = new QFilter("ctrlview.id", "=", Long.valueOf(orgViewId));
		QFilter[] filters = { orgViewFilter };
		// Every control strategy that points at this view yields one entity to process, and each
		// entity runs inside its own try so one failure does not stop the rest.
		DynamicObjectCollection baseDataCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectFields, filters);
		if (baseDataCol == null || baseDataCol.isEmpty()) {
			return;
		}
		// The subordinate list returned here, not the raw input, drives both the delete query and
		// the later cache clearing.
		List<Long> orgIds = orgIdList.stream().map(Long::parseLong).collect(Collectors.toList());
		List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(orgViewId), orgIds,
				true);
		for (DynamicObject baseData : baseDataCol) {
			String entityID = baseData.getString("entityID");
			try {
				// New-model entities only get the cushare repair and skip both the table cleanup
				// and the cache clearing below.
				if (BaseDataCommonService.isNewModel(entityID)) {
					new BaseDataRepairService().repairCushare(entityID, orgIds);
					continue;
				}
				// 对象要获取不到，抛异常了
				MainEntityType entityType;
				DBRoute dbRoute;
				try {
					entityType = EntityMetadataCache.getDataEntityType(entityID);
					String dbRouteKey = entityType.getDBRouteKey();
					dbRoute = DBRoute.of(dbRouteKey);
				} catch (Exception ex) {
					logger.error("获取对象报错", ex);
					continue;
				}

				BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
				// Old-model entities also get the cushare repair, and it runs before the
				// unassigned rows are deleted.
				baseDataRepairService.repairCushare(entityID, orgIds);
				try {
					String baseDataTableName = entityType.getAlias();
					// An empty alias continues the outer loop, so the cache for this entity is not
					// cleared either.
					if (StringUtils.isEmpty(baseDataTableName)) {
						logger.info("基础资料" + entityType + ",表名为空");
						continue;
					}
					String dataBaseUseReg = baseDataTableName + "UseReg"; // 应用数据表
					String baseDataUseRange = baseDataTableName + "_U";
					// 查询使用范围应用数据
					SqlBuilder queryAssignDataSql = new SqlBuilder();
					queryAssignDataSql.append("select fdataid,fuseorgid,fcreateorgid,fctrlstrategy,fisassign from ");
					queryAssignDataSql.append(dataBaseUseReg).append(" where fisassign = '0' and ");
					queryAssignDataSql.appendIn("fuseorgid", new ArrayList(subordinateOrgList));
					// The SQL already keeps only fisassign '0' rows, and the callback checks
					// again. A row is kept only when its create org differs from its use org and
					// its strategy is '1', '2' or '7'. Example: (data 10, use 200, create 100,
					// '1', '0') becomes {10, 200}, and the same row with create org 200 is
					// dropped.
					List<Object[]> dataIds = DB.query(dbRoute, queryAssignDataSql, resultSet -> {
						List<Object[]> result = new ArrayList<>(16);
						while (resultSet.next()) {
							Long dataId = resultSet.getLong(1);
							Long useOrgId = resultSet.getLong(2);
							Long createOrgId = resultSet.getLong(3);
							String ctrlStrategy = resultSet.getString(4);
							String fisassign = resultSet.getString(5);
							// 非共享的控制策略下，非创建组织上未分配的数据需要删除
							boolean unShareData = "1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)
									|| "7".equals(ctrlStrategy);
							if (!createOrgId.equals(useOrgId) && unShareData && "0".equals(fisassign)) {
								result.add(new Object[] { dataId, useOrgId });
							}
						}
						return result;
					});
					// Both deletes take the same {dataId, useOrgId} pair, in the same order as the
					// values stored by the query callback, so one param list serves the _U table
					// and the UseReg table.
					StringBuilder deleteUseRangeSql = new StringBuilder();
					deleteUseRangeSql.append("delete ").append(baseDataUseRange).append(" where fdataid = ? ");
					deleteUseRangeSql.append(" and fuseorgid =? ");
					StringBuilder deleteUseRegSql = new StringBuilder();
					deleteUseRegSql.append("delete ").append(dataBaseUseReg).append(" where fdataid = ? ");
					deleteUseRegSql.append(" and fuseorgid = ? ");
					// The deletes run in a transaction of their own, apart from any transaction of
					// the caller. Failures are logged and not rethrown.
					try (TXHandle h = TX.requiresNew()) {
						if (!CollectionUtils.isEmpty(dataIds)) {
							// Rows are flushed in batches of 1000. For example, 2500 rows give two
							// full batches inside the loop and a final batch of 500 after it.
							List<Object[]> params = new ArrayList<>(1000);
							for (Object[] tempDataIds : dataIds) {
								params.add(tempDataIds);
								if (params.size() == 1000) {
									DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), params);
									DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
									params.clear();
								}
							}
							if (!CollectionUtils.isEmpty(params)) {
								DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), params);
								DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
								params.clear();
							}

						}
					} catch (Exception e) {
						logger.error("删除分配数据报错", e);
					}


				} catch (Exception e) {
					logger.error("处理异常entityID:" + entityID, e);
				}
				// This runs even when the delete step failed and was only logged, so the cached
				// filters for the subordinate orgs are always dropped once the entity got this
				// far.
				BaseDataCtrlCache.clearBaseDataFilter(entityID, new HashSet<>(subordinateOrgList));
			} catch (Exception e) {
				logger.error("处理异常entityID:" + entityID, e);
			}
		}
	}

	/**
	 * 获取基础资料的过滤条件
	 * 
	 * @param entity
	 * @param orgId
	 * @return
	 */
	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		// Same as the three-argument form with the audit-status restriction switched on.
		return getBaseDataFilter(entity, orgId, true);
	}

	/**
	 * 获取基础资料的过滤条件，无审核限制
	 *
	 * @param entity
	 * @param orgId
	 * @return
	 */
	public static QFilter getBaseDataFilterNoAudit(String entity, Long orgId) {
		// Same filter without the audit-status restriction on the ctrlstrategy '5' part.
		return getBaseDataFilter(entity, orgId, false);
	}

	/**
	 * 获取基础资料的过滤条件
	 * 
	 * @param entity
	 * @param orgId
	 * @return
	 */
	private static QFilter getBaseDataFilter(String entity, Long orgId, boolean containAuditStatus) {
		// Only an explicit FALSE from checkBaseDataCtrl means the entity is not controlled and
		// needs no filter. A null result falls through to the normal path.
		if (Boolean.FALSE.equals(BaseDataCtrlAdapter.checkBaseDataCtrl(entity))) {
			return null;
		}
		// A null id and an id of 0 both count as no organization.
		if (null != orgId && 0L != orgId.longValue()) {
			//当前组织已生效的基础资料
			QFilter filter = getUseRangeFilter(entity, orgId, containAuditStatus, true);
			// In strong control mode the use-range filter is narrowed further by the user's data
			// rule for this single org, joined with filter.and. When there is no use-range filter,
			// the rule alone is used.
			if (BaseDataCommon.isStrongControlMode(entity)) {
				// 严格管控模式下，必须有权限方可使用
				MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
				long userId = RequestContext.get().getCurrUserId();
				PermissionService service = ServiceFactory.getService(PermissionService.class);
				List<Long> orgIds = new ArrayList<>(Collections.singletonList(orgId));
				QFilter dataPermissionFilter = service.getDataRuleWithoutDim(userId, met.getAppId(), entity,
						"47150e89000000ac", orgIds);
				if (null != dataPermissionFilter) {
					if (null == filter) {
						filter = dataPermissionFilter;
					} else {
						filter.and(dataPermissionFilter);
					}
				}
			}
			return filter;
		}
		// With no org given, strong mode still restricts to the orgs the user holds permission
		// for, while standard mode falls through and returns no restriction.
		if (BaseDataCommon.isStrongControlMode(entity)) {
			return getFilterOnStrongControlMode(entity, false, containAuditStatus);
		}
		// 组织为空，不限制
		return null;
	}

	/**
	 * 处理强管控模式下的过滤
	 * 
	 * @param entity
	 * @param isRemoveDup
	 * @return
	 */
	private static QFilter getFilterOnStrongControlMode(String entity, boolean isRemoveDup, boolean containAuditStatus) {
		// Resolves the user's permitted orgs and builds the use-range filter from them directly,
		// without lifting them to a superior control unit.
		long userId = RequestContext.get().getCurrUserId();
		MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
		String appId = met.getAppId();
		// 获取当前用户拥有查询权限的组织
		List<Long> orgIds = BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(userId, entity, appId);
		if (CollectionUtils.isEmpty(orgIds)) {
			// 没有任何组织权限的，不许查看任何基础资料
			return new QFilter("1", "!=", 1);
		}
		// 以当前用户拥有权限的使用组织，构造基础资料权限过滤条件
		QFilter filter =
				orgIds.size() == 1 ? getUseRangeFilter(entity, orgIds.get(0), containAuditStatus, false) : getUseRangeFilter(entity, orgIds, isRemoveDup, false);

		//只有一个组织时，再加上数据权限
		if(orgIds.size() == 1){
			// The data rule is added only when the user has exactly one permitted org. With
			// several orgs the result carries the use-range filter alone.
			PermissionService service = ServiceFactory.getService(PermissionService.class);
			QFilter dataPermissionFilter = service.getDataRuleWithoutDim(userId, appId, entity,
					"47150e89000000ac", orgIds);
			if (null != dataPermissionFilter) {
				if (null == filter) {
					filter = dataPermissionFilter;
				} else {
					filter.and(dataPermissionFilter);
				}
			}
		}
		return filter;
	}

	/**
	 * 查询指定组织的可用基础资料范围
	 * 
	 * @param entity
	 * @param orgId
	 * @return
	 */
	private static QFilter getUseRangeFilter(String entity, Long orgId, boolean containAuditStatus, boolean reloadOrg) {
		// 新装配模型基础资料过滤条件
		if (BaseDataCommonService.isNewModel(entity)) {
			// New-model entities get their filter from BaseDataCommonService, and reloadOrg is
			// passed through so that service decides whether to lift the org.
			BaseDataCommonService service = new BaseDataCommonService();
			service.setReloadOrg(reloadOrg);
			if (containAuditStatus) {
				return service.getBaseDataFilter(entity, orgId);
			}
			return service.getBaseDataFilterNoAudit(entity, orgId);
		}
		// When reloadOrg is set, the replaced org id is the one used by every cache key and SQL
		// fragment below.
		if (reloadOrg) {
			// （可能）得向上查一次使用组织，对于非管控组织限制：可以适用于其下级管控业务组织
			orgId = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entity, orgId);
		}
		// A non-null filter from an extension service replaces the whole computation; a null
		// filter falls back to the default logic.
		IBaseDataUseRangeExtService	 service = BaseDataBusinessServiceUtils.getBaseDataUseRangeExtService(entity);
		if (null != service) {
			// 如果扩展实现了使用范围的过滤条件，优先使用
			QFilter filter = service.getBaseDataFilter(entity, orgId);
			if (null != filter) {
				return filter;
			}
		}
		// The ctrlstrategy '5' condition gets the BillStatus.C restriction only when auditing is
		// requested and the entity has a status field that is stored in the database.
		QFilter globalShareFilter = new QFilter("ctrlstrategy", "=", "5");
		BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);// 单据
		String billStatusKey = dt.getBillStatus();// 单据状态
		// 只过滤已审核基础资料
		if (containAuditStatus && StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
			QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
			globalShareFilter.and(statusFilter);
		}
		String baseDataTableName = dt.getAlias();// 基础资料表
		String baseDataUseRangeTableName = baseDataTableName + "_U";// 基础资料使用范围表
		// 是否有使用组织的数据，从缓存中判断，如果没有，去库里查一次
		Boolean hasUseRangeData = BaseDataCtrlCache.isHasBaseDataUseRange(entity, orgId);
		if (null == hasUseRangeData) {
			hasUseRangeData = checkHasUseRangeData(dt, baseDataUseRangeTableName, orgId, entity);
		}
		Boolean hasGlobalShareData = BaseDataCtrlCache.hasGlobalShareData(entity);
		boolean isHasGlobalShareData;
		if (null != hasGlobalShareData) {
			isHasGlobalShareData = hasGlobalShareData;
		} else {
			isHasGlobalShareData = checkHasGlobalShareData(dt, baseDataTableName, entity);
		}

		// The org id is placed straight into the SQL text, so this subquery is bound to one org.
		QFilter useRangeFilter = QFilter.sqlExpress("id", "in", " ( select fdataid from " + baseDataUseRangeTableName
				+ " where fuseorgid = " + orgId + " )");

		QFilter baseDataFilter = useRangeFilter;
		// If both kinds of data exist, the result is '5' rows OR rows assigned in _U. If only '5'
		// rows exist, only that condition is used. If only _U rows exist, an inner join is used
		// instead. If neither exists, the plain subquery is returned; it has no _U rows to match.
		if (isHasGlobalShareData && hasUseRangeData) {
			baseDataFilter = globalShareFilter.or(useRangeFilter);
		} else if (isHasGlobalShareData) {
			baseDataFilter = globalShareFilter;
		} else if (hasUseRangeData) {
			// DB.genLongId gives every join its own alias, so two such joins in one query do not
			// clash. Example for org 100: "inner join T_U ur123 on ur123.fdataid = entity.fid and
			// ur123.fuseorgid=100".
			String useRangeAliasName = "ur" + DB.genLongId("ur");
			StringBuilder join = new StringBuilder();
			join.append("inner join ").append(baseDataUseRangeTableName).append(" ");
			join.append(useRangeAliasName).append(" on ").append(useRangeAliasName).append(".fdataid = ");
			join.append(entity).append(".fid and ").append(useRangeAliasName).append(".fuseorgid=");
			join.append(orgId);
			baseDataFilter = QFilter.joinSQL(entity, join.toString());
		}
		return baseDataFilter;
	}

	/**
	 * 获取基础资料的过滤条件
	 * 
	 * @param entity
	 * @param orgIds
	 * @param isRemoveDup 当启用多组织控制时，是否过滤一个基础资料多分配到多组织的记录
	 * @return
	 */
	public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean isRemoveDup) {
		// Only an explicit FALSE skips filtering here as well.
		if (Boolean.FALSE.equals(BaseDataCtrlAdapter.checkBaseDataCtrl(entity))) {
			return null;
		}
		boolean isStrongControlMode = BaseDataCommon.isStrongControlMode(entity);
		// An empty org list means no restriction in standard mode, and a filter over the user's
		// permitted orgs (audit on) in strong mode.
		if (CollectionUtils.isEmpty(orgIds)) {
			if (isStrongControlMode) {
				return getFilterOnStrongControlMode(entity, isRemoveDup, true);
			}
			return null;
		}
		// Standard mode lifts the orgs (reloadOrg true) and adds no data rule.
		if (!isStrongControlMode) {
			return CollectionUtils.isEmpty(orgIds) ? null : getUseRangeFilter(entity, orgIds, isRemoveDup, true);
		}
		QFilter filter = CollectionUtils.isEmpty(orgIds) ? new QFilter("1", "!=", 1)
				: getUseRangeFilter(entity, orgIds, isRemoveDup, true);
		// Strong mode adds the user's data rule only when exactly one org was passed; several orgs
		// get the use-range filter alone.
		if (orgIds.size() == 1) {
			MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
			long userId = RequestContext.get().getCurrUserId();
			PermissionService service = ServiceFactory.getService(PermissionService.class);
			QFilter dataPermissionFilter = service.getDataRuleWithoutDim(userId, met.getAppId(), entity,
					"47150e89000000ac", orgIds);
			if (null != dataPermissionFilter) {
				filter.and(dataPermissionFilter);
			}
		}
		return filter;
	}

	private static QFilter getUseRangeFilter(String entity, List<Long> orgIds, boolean isRemoveDup, boolean reloadOrg) {
		// New-model entities delegate the whole list case, including the isRemoveDup handling.
		if (BaseDataCommonService.isNewModel(entity)) {
			BaseDataCommonService service = new BaseDataCommonService();
			service.setReloadOrg(reloadOrg);
			return service.getBaseDataFilter(entity, orgIds, isRemoveDup);
		}
		if (reloadOrg) {
			// （可能）得向上查一次使用组织，对于非管控组织限制：可以适用于其下级管控业务组织
			orgIds = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entity, orgIds);
		}
		
		QFilter globalShareFilter = new QFilter("ctrlstrategy", "=", "5");
		BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);// 单据
		String billStatusKey = dt.getBillStatus();// 单据状态
		// 查询已审核基础资料
		if (StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
			QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
			globalShareFilter.and(statusFilter);
		}

		// The list can become empty after lifting. Strong mode, checked through the
		// kd.bos.bd.common BaseDataCommon class, then returns id in an empty array, which matches
		// nothing. Standard mode returns the '5' condition alone.
		if (CollectionUtils.isEmpty(orgIds)) {
			// 严格管控模式下，不允许对基础资料表无条件查询
			if (kd.bos.bd.common.BaseDataCommon.isStrongControlMode(entity)) {
				return new QFilter("id", "in", new long[0]);
			}
			return globalShareFilter;
		}

		String baseDataTableName = dt.getAlias();
		String baseDataUseRangeTableName = baseDataTableName + "_U";
		boolean hasUseRangeData = false;
		// Cached flags count only when at least one org is cached as TRUE. If every org is cached
		// FALSE or missing, the database is still queried below.
		Map<Long, Boolean> orgBdUseRangeMap = BaseDataCtrlCache.isHasBaseDataUseRangeBatch(entity, orgIds);
		if (!orgBdUseRangeMap.isEmpty()) {
			Collection<Boolean> useRangeDataCol = orgBdUseRangeMap.values();
			if (useRangeDataCol.contains(Boolean.TRUE)) {
				hasUseRangeData = true;
			}
		}

		if (!hasUseRangeData) {
			// The batch query also writes a flag for every org to the cache, but only when it
			// finds rows.
			hasUseRangeData = checkHasUseRangeDataBatch(dt, baseDataUseRangeTableName, orgIds, entity);
		}

		Boolean hasGlobalShareData = BaseDataCtrlCache.hasGlobalShareData(entity);
		boolean isHasGlobalShareData =
				null != hasGlobalShareData ? hasGlobalShareData : checkHasGlobalShareData(dt, baseDataTableName, entity);

		// Example: orgs [100, 200] give the subquery "( select fdataid from T_U where fuseorgid in
		// (100,200) )".
		StringJoiner orgIdJoiner = new StringJoiner(",");
		orgIds.stream().map(String::valueOf).forEach(orgIdJoiner::add);
		StringBuilder useRangeBuilder = new StringBuilder();
		useRangeBuilder.append(" ( select fdataid from ").append(baseDataUseRangeTableName);
		useRangeBuilder.append(" where fuseorgid in (").append(orgIdJoiner).append(") )");
		QFilter useRangeFilter = QFilter.sqlExpress("id", "in", useRangeBuilder.toString());
		// Removing duplicates is only worth doing when several orgs can share assigned rows, so
		// one org, no _U data, or isRemoveDup false keep the plain subquery.
		if (hasUseRangeData && isRemoveDup && orgIds.size() > 1) {
			useRangeFilter = removeDuplicateData(entity, baseDataTableName, useRangeBuilder, useRangeFilter);
		}
		
		QFilter baseDataFilter;
		// Same choice as the single-org variant, except that _U-only data keeps the IN subquery
		// rather than a join. The last two branches give the same result.
		if (isHasGlobalShareData && hasUseRangeData) {
			// 使用数据和全局共享
			baseDataFilter = globalShareFilter.or(useRangeFilter);
		} else if (isHasGlobalShareData) {
			// 只有全局共享数据
			baseDataFilter = globalShareFilter;
		} else if (hasUseRangeData) {
			baseDataFilter = useRangeFilter;
		} else {
			// 可能不管控，上面都未判定到
			baseDataFilter = useRangeFilter;
		}
		return baseDataFilter;
	}

	/**
	 * Checks run in a fixed order and the first failure throws a KDBizException with its localized
	 * message: user, app, entity, orgs, then an entity explicitly not controlled, then an entity
	 * with no control view.
	 */
	private static void paramValidate(Long userId, String appId, String entityId, Set<Long> orgIds) {
		if (null == userId) {
			throw new KDBizException(ResManager.getKDString("BaseDataOrgUseRangAdapter_4", "bos-mservice-bd"));
		}
		if (StringUtils.isEmpty(appId)) {
			throw new KDBizException(ResManager.getKDString("BaseDataOrgUseRangAdapter_5", "bos-mservice-bd"));
		}
		if (StringUtils.isEmpty(entityId)) {
			throw new KDBizException(ResManager.getKDString("BaseDataOrgUseRangAdapter_6", "bos-mservice-bd"));
		}
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new KDBizException(ResManager.getKDString("BaseDataOrgUseRangAdapter_7", "bos-mservice-bd"));
		}
		if (Boolean.FALSE.equals(BaseDataCtrlAdapter.checkBaseDataCtrl(entityId))) {
			throw new KDBizException(ResManager.getKDString("BaseDataOrgUseRangAdapter_8", "bos-mservice-bd", entityId));
		}
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
		if (null == ctrlView) {
			throw new KDBizException(ResManager.getKDString("BaseDataOrgUseRangAdapter_9", "bos-mservice-bd", entityId));
		}
	}

	/**
	 * 根据基础资料标识、组织id集合、用户，查询符合条件基础资料的filter，包含查看权限的filter
	 * 
	 * @param userId 用户id
	 * @param appId 应用编码
	 * @param entityId 基础资料标识
	 * @param orgIds 组织id集合
	 * @param isRemoveDup 是否去除重复数据
	 * @return
	 */
	public static QFilter[] getBaseDataFilterWithOrgIds(Long userId, String appId, String entityId, Set<Long> orgIds,
			boolean isRemoveDup) {
		// The trace span is closed by try-with-resources, and tags are only added when the span is
		// realtime, so tracing costs little otherwise.
		try (EntityTraceSpan span =
				EntityTracer.create(BaseDataOrgUseRangAdapter.class.getSimpleName(), "getBaseDataFilter_with_org_filter");){
			if (span.isRealtime()) {
				span.addLocaleTag("userId", userId);
				span.addTag("appId", appId);
				span.addTag("entityId", entityId);
				span.addLocaleTag("isRemoveDup", isRemoveDup);
				span.addLocaleTag("orgIds", orgIds);
			}
			paramValidate(userId, appId, entityId, orgIds);
			// Every requested org must be one the user may query. Example: requested {1,2,3} and
			// permitted [1,3] throws with "2". An empty permitted list fails every requested org.
			List<Long> permOrgIds = BaseDataServiceHelper.getHasCtrlQueryPermOrgIds(userId, entityId, appId);
			Set<Long> nonAuthOrgIds;
			if (CollectionUtils.isEmpty(permOrgIds)) {
				nonAuthOrgIds = orgIds;
			} else {
				nonAuthOrgIds = new HashSet<>(orgIds);
				permOrgIds.forEach(nonAuthOrgIds::remove);
			}
			if (!nonAuthOrgIds.isEmpty()) {
				String join = nonAuthOrgIds.stream().map(String::valueOf).collect(Collectors.joining(","));
				throw new KDBizException(
						ResManager.getKDString("BaseDataOrgUseRangAdapter_3", "bos-mservice-bd", join));
			}
			// A data rule can only be returned for a single org. If the rule exists and more than
			// one org was requested, the call throws instead of returning a filter.
			PermissionService service = ServiceFactory.getService(PermissionService.class);
			QFilter dataPermissionFilter = service.getDataRuleWithoutDim(userId, appId, entityId,
					"47150e89000000ac", new ArrayList<>(orgIds));
			if (null != dataPermissionFilter && orgIds.size() > 1) {
				throw new KDBizException(ResManager.getKDString("BaseDataOrgUseRangAdapter_2", "bos-mservice-bd"));
			}
			// The result holds zero to two filters: the use-range filter and the data rule, each
			// only when non-null. An empty array is possible.
			List<QFilter> filters = new ArrayList<>(2);
			QFilter baseDataFilter = getBaseDataFilter(entityId, new ArrayList(orgIds), isRemoveDup);
			if (null != baseDataFilter) {
				filters.add(baseDataFilter);
			}
			if (null != dataPermissionFilter) {
				filters.add(dataPermissionFilter);
			}
			if (span.isRealtime()) {
				span.addLocaleTag("filters", filters);
			}
			return filters.toArray(new QFilter[0]);
		}
	}

	/**
	 * 获取基础资料的过滤条件
	 * 
	 * @param userId      用户id
	 * @param appId       应用编码
	 * @param entityId    基础资料标识
	 * @param orgFilter   控制组织过滤条件
	 * @param isRemoveDup 是否过滤多组织控制场合下的重复数据
	 * @return 基础资料过滤条件
	 */
	public static QFilter getBaseDataFilter(Long userId, String appId, String entityId, QFilter orgFilter,
			boolean isRemoveDup) {
		// Unlike getBaseDataFilterWithOrgIds, bad arguments, an entity explicitly not controlled,
		// or a missing control view return null rather than throwing.
		if (null == userId || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityId)) {
			return null;
		}
		if (Boolean.FALSE.equals(BaseDataCtrlAdapter.checkBaseDataCtrl(entityId))) {
			return null;
		}
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
		if (null == ctrlView) {
			return null;
		}
		try (EntityTraceSpan span = EntityTracer.create(BaseDataOrgUseRangAdapter.class.getSimpleName(),
				"getBaseDataFilter_with_org_filter");) {
			if (span.isRealtime()) {
				span.addLocaleTag("userId", userId);
				span.addTag("appId", appId);
				span.addTag("entityId", entityId);
				span.addLocaleTag("isRemoveDup", isRemoveDup);
				span.addLocaleTag("orgFilter", orgFilter);
			}
			boolean isStrongControlMode = BaseDataCommon.isStrongControlMode(entityId);
			// 初始化控制组织id
			long viewId = ctrlView.getLong("id");
			// Strong mode without an org filter uses the user's permitted orgs. Otherwise the orgs
			// come from the org structure of the control view.
			List<Long> orgIds = getDependOrgIds(orgFilter, viewId, entityId, userId, appId, isStrongControlMode);
			// An empty org set returns a condition that is always false, so the query finds
			// nothing rather than everything.
			if (CollectionUtils.isEmpty(orgIds)) {// 获取不到控制组织，返回恒假条件，查询不到数据
				return new QFilter("1", "!=", 1);
			}
			// 数据权限过滤条件
			PermissionService service = ServiceFactory.getService(PermissionService.class);
			// Here the data rule is built for every resolved org, not only for a single one.
			QFilter dataPermissionFilter = service.getDataRuleWithoutDim(userId, appId, entityId,
					"47150e89000000ac", orgIds);
			if (span.isRealtime()) {
				span.addLocaleTag("dataPermissionFilter", dataPermissionFilter);
			}
			// In strong mode the orgs are already the user's own permitted orgs, so they are used
			// without lifting (reloadOrg false). A single org gets the audited single-org filter.
			if (isStrongControlMode && null == orgFilter) {
				// 1、严格管控模式下，不传控制组织，用户拥有的组织权限决定了过滤条件的范围
				// 无需加上使用组织的二次引用
				QFilter filter = orgIds.size() == 1 ? getUseRangeFilter(entityId, orgIds.get(0), true, false)
						: getUseRangeFilter(entityId, orgIds, isRemoveDup, false);
				// 2、用户拥有的组织权限里，有数据权限，合并过滤条件
				if (null == filter && null != dataPermissionFilter) {
					filter = dataPermissionFilter;
				} else if (null != filter && null != dataPermissionFilter) {
					filter.and(dataPermissionFilter);
				}
				if (span.isRealtime()) {
					span.addLocaleTag("filter", filter);
				}
				return filter;
			}
			// 以下是场合：1、严格管控 且 有控制组织过滤条件 ====OR==== 2、标准管控
			if (null == orgFilter && !isRemoveDup) {
				// 1、无任何过滤条件场合，以用户权限的数据权限为过滤条件
				return dataPermissionFilter;
			}
			// Example: a master id property "masterid" gives the expression "id = masterid". Only
			// rows that are their own master remain, so each master appears once.
			if (null == orgFilter) {
				// 2、去除重复数据：只取id与主数据id一致的数据，有数据权限时合并
				String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
				QFilter filter = QFilter.of(String.join(" ", "id", "=", masterIdPropName));
				if (null == dataPermissionFilter) {
					return filter;
				}
				return filter.and(dataPermissionFilter);
			}
			// 3、构造基础资料使用范围过滤条件，可以根据必要的场合合并数据权限过滤条件
			QFilter baseDataFilter = getBaseDataFilter(entityId, orgIds, isRemoveDup);
			if (null != baseDataFilter && null != dataPermissionFilter) {
				baseDataFilter.and(dataPermissionFilter);
			} else if (null == baseDataFilter && null != dataPermissionFilter) {
				baseDataFilter = dataPermissionFilter;
			}
			if (span.isRealtime()) {
				span.addLocaleTag("baseDataFilter", baseDataFilter);
			}
			return baseDataFilter;
		}
	}

	/**
	 * 根据过滤条件，计算控制组织id，org为从bos_org表中捞出来
	 *
	 * @param orgFilter 组织过滤条件
	 * @param viewId 控制组织视图id
	 * @param entity 基础资料标识
	 * @param userId 用户id
	 * @param appId 应用编码
	 * @param isStrongControlMode 是否严格管控模式
	 * @return 控制组织id集合
	 */
	private static List<Long> getDependOrgIds(QFilter orgFilter, long viewId, String entity, Long userId, String appId, boolean isStrongControlMode) {
		// Strong mode without a filter skips the org table and returns the user's permitted orgs.
		if (isStrongControlMode && null == orgFilter) {
			return BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(userId, entity, appId);
		}
		List<QFilter> filters = new ArrayList<>(2);
		QFilter viewFilter = QFilter.of("bos_org_structure.view = ?", new Object[]{viewId});
		// Without a filter, only orgs marked isctrlunit in the view are taken. With a filter, any
		// org of the view that matches it is taken, whether or not it is a control unit.
		if (null == orgFilter) {
			QFilter structureFilter = viewFilter.and(new QFilter("bos_org_structure.isctrlunit", "=", true));
			QFilter joinFilter = QFilter.join("id", "bos_org_structure.org", structureFilter);
			filters.add(joinFilter);
		} else {
			QFilter joinFilter = QFilter.join("id", "bos_org_structure.org", viewFilter);
			filters.add(joinFilter);
			filters.add(orgFilter);
		}
		List<Long> orgIds = new ArrayList<>(10);
		try (DataSet ds = ORM.create().queryDataSet(BaseDataOrgUseRangAdapter.class.getName(), "bos_org", "id",
				filters.toArray(new QFilter[0]))) {
			// Rows with a null id are skipped, so the list holds only real ids.
			for (Row row : ds) {
				Long orgId = row.getLong("id");
				if (orgId != null) {
					orgIds.add(orgId);
				}
			}
		}
		return orgIds;
	}

	/**
	 * 创建并获取下拉列表过滤条件
	 * 
	 * @param entityId
	 * @param orgId
	 * @param customFilter
	 * @return
	 */
	public static QFilter getLookUpListFilter(String entityId, Long orgId, QFilter customFilter) {
		// For an entity explicitly not controlled, the caller's filter is returned unchanged,
		// which may be null.
		if (Boolean.FALSE.equals(BaseDataCtrlAdapter.checkBaseDataCtrl(entityId))) {
			return customFilter;
		}
		boolean isNewModel = BaseDataCommonService.isNewModel(entityId);
		if (null == orgId || orgId.equals(0L)) {
			// Strong mode with no org: without a custom filter it returns the permitted-org
			// filter; new-model entities combine the filters in BaseDataCommonService; old-model
			// entities AND the permitted-org filter with the custom filter.
			if (BaseDataCommon.isStrongControlMode(entityId)) {
				if (null == customFilter) {
					return getFilterOnStrongControlMode(entityId, false, true);
				}
				if (isNewModel) {
					return getLookUpListFilter(entityId, customFilter);
				}
				QFilter filter = getFilterOnStrongControlMode(entityId, false, true);
				if (null != filter) {
					return filter.and(customFilter);
				}
			}
			// 普通管控模式下，不传组织，只返回用户自定义过滤条件
			return customFilter;
		} else {
			// With an org: no custom filter gives the audited org filter. New-model entities lift
			// the org inside the service (reloadOrg true). Old-model entities AND the org filter
			// with the custom filter.
			if (null == customFilter) {
				return getBaseDataFilter(entityId, orgId, true);
			} else {
				if (isNewModel) { // 新模型
					BaseDataCommonService service = new BaseDataCommonService();
					service.setReloadOrg(true);
					return service.getLookUpListFilter(entityId, orgId, customFilter);
				}
				QFilter filter = getBaseDataFilter(entityId, orgId, true);
				if (null != filter) {
					return filter.and(customFilter);
				}
				// 无使用范围过滤条件时，只返回用户自定义过滤条件
				return customFilter;
			}
		}
	}

	/**
	 * 严格管控模式下，用户未传组织的情况
	 * 
	 * @param entity
	 * @param customFilter
	 * @return
	 */
	private static QFilter getLookUpListFilter(String entity, QFilter customFilter) {
		// Used only for new-model entities in strong mode without an org. An empty permitted-org
		// list returns a condition that is always false, before the service is called.
		long userId = RequestContext.get().getCurrUserId();
		MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
		String appId = met.getAppId();
		// 获取当前用户拥有查询权限的组织
		List<Long> orgIds = BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(userId, entity, appId);
		if (CollectionUtils.isEmpty(orgIds)) {
			return new QFilter("1", "!=", 1);
		}
		BaseDataCommonService service = new BaseDataCommonService();
		service.setReloadOrg(false);
		return service.getLookUpListFilter(entity, orgIds, customFilter);
	}

	/**
	 * 获取基础资料id的过滤条件
	 * 
	 * @param entity
	 * @param orgId
	 * @param property
	 * @return
	 */
	public static QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
		// Unlike the other builders, this one runs the queries now and returns an IN filter over
		// explicit ids or create orgs, not a subquery.
		if (!BaseDataCtrlAdapter.checkBaseDataCtrl(entity)) {
			return null;
		}
		if (BaseDataCommonService.isNewModel(entity)) {
			return new BaseDataCommonService().getBaseDataProFilter(entity, orgId, property);
		}

		// 定义基础资料id的集合
		Set<Long> baseDataPropertySet = new HashSet<>();

		ORM orm = ORM.create();
		String temp = "";

		// Only "id" and "createorg" are mapped to a column. Any other property leaves the column
		// empty, and getBaseDataExc then returns null.
		if ("id".equals(property)) {
			temp = "fdataid";
		} else if ("createorg".equals(property)) {
			temp = "fcreateorgid";
		}
		final String dbProperty = temp;

		// A transient object whose createorg is this org lets getCtrlStrategy resolve the strategy
		// that applies to it. If the field cannot be set, null is returned.
		DynamicObject dataInfo = orm.newDynamicObject(EntityMetadataCache.getDataEntityType(entity));

		DynamicObject createorg = orm.getById("bos_org", orgId);
		try {
			dataInfo.set("createorg", createorg);
		} catch (Exception e) {
			logger.error(e);
			return null;
		}
		// 基础资料控制策略
		DynamicObject bdctrlstrtgy = BaseDataCtrlAdapter.getCtrlStrategy(dataInfo);

		// 默认控制策略
		DynamicObject defaultCtrlStrtgy = BaseDataCtrlAdapter.getDefaultCtrlStrategy(dataInfo.getDataEntityType().getName());

		// With no strategy at all, the result is id in an empty set, which matches nothing. This
		// happens whatever property was asked for.
		if (bdctrlstrtgy == null && defaultCtrlStrtgy == null) { // 即如果注册了此基础资料的控制策略，则一定不会为未控制。
			return new QFilter("id", "in", baseDataPropertySet);
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());
		// 先查询控制组织视图
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);

		// 获取基础资料表名
		String baseDataTableName = dataInfo.getDataEntityType().getAlias();
		// 应用数据表
		String dataBaseUsingTableName = baseDataTableName + "UseReg";
		BillEntityType billEntityType = (BillEntityType) dataInfo.getDataEntityType();
		String billStatusKey = billEntityType.getBillStatus();
		StringBuilder sb = new StringBuilder();
		try {
			// The first part reads the org's UseReg rows, and the second reads base rows. Both
			// alias their columns alike, so the reader can read by the one column name.
			sb.append("select fdataid as fdataid ,fcreateorgid as fcreateorgid from ").append(dataBaseUsingTableName)
					.append(" where fuseorgid = ").append(orgId);
			sb.append(" UNION ALL ");
			sb.append("select fid as fdataid ,fcreateorgid as fcreateorgid from ").append(baseDataTableName)
					.append(" where (fctrlstrategy = '").append("5").append("'");
			if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
				String status = billEntityType.getProperty(billStatusKey).getAlias();
				sb.append(" and ").append(status).append(" = '").append(BillStatus.C.name()).append("'");
			}
			// The parentheses tie the status check to the '5' rows only, so rows created by the
			// org are included whatever their status.
			sb.append(" ) or  fcreateorgid = ").append(orgId);

			baseDataPropertySet = DB.query(dbRoute, sb.toString(), null, resultSet -> {
				Set<Long> set = new HashSet<>(10);
				while (resultSet.next()) {
					set.add(resultSet.getLong(dbProperty));
				}
				return set;
			});
			// 重新获取查询控制组织视图上级组织
			if (ctrlview != null) {
				Set<Long> parentOrgBaseDataIdSet = getParentOrgBaseData(orgId, ctrlview.getString("number"), dbRoute,
						baseDataTableName, dbProperty, billEntityType);
				baseDataPropertySet.addAll(parentOrgBaseDataIdSet);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		// 根据异常数据调整
		return getBaseDataExc(orgId, property, baseDataPropertySet, dbProperty, dbRoute, baseDataTableName);
	}

	/**
	 * 获取基础资料ID，的过滤条件
	 * 
	 * @param entity
	 * @param orgId
	 * @return
	 */
	@Deprecated
	public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
		if (Boolean.FALSE.equals(BaseDataCtrlAdapter.checkBaseDataCtrl(entity))) {
			return null;
		}
		if (BaseDataCommonService.isNewModel(entity)) {
			return getBaseDataProFilter(entity, orgId, "id");
		}
		// The lifted org id forms the cache key, so subordinate orgs that lift to the same unit
		// share one entry. Example: entity "bd_x" with org 100 gives the key "bd_x100".
		QFilter baseDataIdsFilter = null;
		// 先进行一次上级组织的转换
		orgId = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entity, orgId);
		String key = entity + orgId;
		String baseDataIdsFilterCache = BaseDataCtrlCache.getBaseDataFilter(key);

		// A loaded entry without data returns null. A loaded entry with data is deserialized. If
		// deserializing fails, the entry is cleared and the method calls itself, which then
		// recomputes because the key is no longer loaded.
		if (BaseDataCtrlCacheMrg.isLoaded(baseDataIdsFilterCache)) {
			if (BaseDataCtrlCacheMrg.isData(baseDataIdsFilterCache)) {
				try {
					baseDataIdsFilter = QFilter.fromSerializedString(baseDataIdsFilterCache);
				} catch (Exception e) {
					BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), key);
					return getBaseDataIdInFilter(entity, orgId);
				}
			}
		} else {
			// 获取baseDataIdsFilter并缓存
			baseDataIdsFilter = getBaseDataProFilter(entity, orgId, "id");
			if (baseDataIdsFilter == null) {
				baseDataIdsFilterCache = null;
			} else {
				baseDataIdsFilterCache = baseDataIdsFilter.toSerializedString();
			}
			BaseDataCtrlCache.updateBaseDataFilter(key, baseDataIdsFilterCache);
		}
		return baseDataIdsFilter;
	}
	
	
	/**
	 * 根据编码获取基础资料
	 * 
	 * @param entity
	 * @param orgId
	 * @param number
	 * @param selectFields
	 * @return
	 */
	@Deprecated
	public static DynamicObject getBaseData(String entity, Long orgId, String number, String selectFields) {
		DynamicObject dataObj = null;
		BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
		QFilter numberFilter = new QFilter(billEntityType.getBillNo(), "=", number);
		QFilter[] filters;
		// orgId must not be null, because it is unboxed here. An org of 0 searches by number
		// alone, and any other org adds the id filter.
		if (orgId.longValue() == 0L) {
			filters = new QFilter[] { numberFilter };
		} else {
			QFilter baseDataIdsFilter = getBaseDataProFilter(entity, orgId, "id");
			filters = new QFilter[] { baseDataIdsFilter, numberFilter };
		}
		DynamicObjectCollection doCol = QueryServiceHelper.query(entity, selectFields, filters);
		// Several matches are possible, and only the first row is returned; no match returns null.
		if (doCol != null && doCol.size() > 0) {
			dataObj = doCol.get(0);
		}
		return dataObj;
	}

	/**
	 * 根据异常数据调整
	 *
	 * @param orgId
	 * @param property
	 * @param baseDataPropertySet
	 * @param dbProperty
	 * @param dbRoute
	 * @param baseDataTableName
	 * @return
	 */
	private static QFilter getBaseDataExc(Long orgId, String property, Set<Long> baseDataPropertySet,
										  final String dbProperty, DBRoute dbRoute, String baseDataTableName) {
		// Excluded rows for the org are removed from the caller's set in place, so the set passed
		// in is changed.
		String excTableName = baseDataTableName + "Exc";
		try {
			String sql = "select fdataid as fdataid ,fcreateorgid as fcreateorgid from " + excTableName
					+ " where FUseOrgID = " + orgId;
			// 基础资料id的集合
			Set<Long> baseDataOutIdSet = DB.query(dbRoute, sql, null, resultSet -> {
				Set<Long> set = new HashSet<>(16);
				while (resultSet.next()) {
					set.add(resultSet.getLong(dbProperty));
				}
				return set;
			});
			// 如果排除集合中有数据 要进行排除，不允许放出去
			if (baseDataOutIdSet.size() > 0) {
				for (Long id : baseDataOutIdSet) {
					baseDataPropertySet.remove(id);
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		QFilter baseDataPropertyFilter = null;
		// "id" filters on id and "createorg" on entryentity.createorg. Any other property returns
		// null.
		if ("id".equals(property)) {
			baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);
		} else if ("createorg".equals(property)) {
			baseDataPropertyFilter =
					new QFilter("entryentity.createorg", "in", baseDataPropertySet);
		}
		return baseDataPropertyFilter;
	}

	/**
	 * 获取父级业务组织对应的基础资料
	 *
	 * @param orgId
	 * @param viewNumber
	 * @param dbRoute
	 * @param dataTableName
	 * @param property
	 * @param billEntityType
	 * @return
	 */
	private static Set<Long> getParentOrgBaseData(long orgId, String viewNumber, DBRoute dbRoute, String dataTableName,
												  String property, BillEntityType billEntityType) {
		Set<Long> baseDataPropertySet;
		List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);
		String billStatusKey = billEntityType.getBillStatus();
		// In the base table the data id column is fid, so fdataid is renamed; fcreateorgid is used
		// as it is.
		String dbProperty = "fdataid".equalsIgnoreCase(property) ? "fid" : property;
		if (superiorOrgs == null || superiorOrgs.size() == 0) {
			return new HashSet<>();
		}
		// The ids are joined with a comma and the last comma is cut off. Example: superiors [1,2]
		// give "in ( 1,2)".
		StringBuilder orgIdStr = new StringBuilder();
		for (Long id : superiorOrgs) {
			orgIdStr.append(id).append(',');
		}
		String sql = "select fid,fcreateorgid  from " + dataTableName + " where fcreateorgid in ( "
				+ orgIdStr.substring(0, orgIdStr.length() - 1) + ")";
		if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
			String status = billEntityType.getProperty(billStatusKey).getAlias();
			sql = sql + " and " + status + " = '" + BillStatus.C.name() + "'";
		}
		// Only ctrlstrategy '6' rows of the superiors are returned.
		sql = sql + " and fctrlstrategy = '6'";
		baseDataPropertySet = DB.query(dbRoute, sql, null, resultSet -> {
			Set<Long> set = new HashSet<>(16);
			while (resultSet.next()) {
				set.add(resultSet.getLong(dbProperty));
			}
			return set;
		});
		return baseDataPropertySet;
	}

	private static boolean checkHasUseRangeData(DynamicObjectType dt, String tableName, Long orgId, String entity) {
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		// A single-row probe; its result, true or false, is written to the cache in the same
		// callback, so the next call for this entity and org skips the database.
		return DB.query(dbRoute, " select top 1 fdataid from " + tableName + " where fuseorgid = ?", new Object[] { orgId },
				rs -> {
					boolean hasData = rs.next();
					BaseDataCtrlCache.updateIsHasBaseDataUseRange(entity, orgId, hasData);
					return hasData;
				});
	}

	private static boolean checkHasGlobalShareData(DynamicObjectType dt, String tableName, String entity) {
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		// The probe result is cached as the string "true" or "false", with the expiry argument
		// 43200.
		return DB.query(dbRoute, " select top 1 fid from " + tableName + " where FCTRLSTRATEGY = '5'", new Object[0],
				rs -> {
					boolean hasData = rs.next();
					BaseDataCtrlCacheMrg.putCache(BaseDataCtrlCacheMrg.getType4HasGlobalShareData(), entity,
							String.valueOf(hasData), 43200);
					return hasData;
				});
	}

	private static boolean checkHasUseRangeDataBatch(DynamicObjectType dt, String tableName, List<Long> useOrgIds,
			String entity) {
		SqlBuilder builder = new SqlBuilder();
		// The query groups by org, so only orgs that have rows come back. Each of them is marked
		// TRUE.
		builder.append("select fuseorgid,count(1) as dataNum from ").append(tableName);
		builder.append(" where ").appendIn("fuseorgid", new ArrayList(useOrgIds));
		builder.append(" group by fuseorgid");
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		Map<Long, Boolean> resultMap = DB.query(dbRoute, builder, rs -> {
			Map<Long, Boolean> result = new HashMap<>(useOrgIds.size());
			while (rs.next()) {
				Long useOrgId = rs.getLong("fuseorgid");
				result.put(useOrgId, Boolean.TRUE);
			}
			return result;
		});

		// When no org has rows, false is returned and nothing is written to the cache.
		if (resultMap.isEmpty()) {
			return false;
		}
		// 把每个组织是否有使用范围数据写入缓存，未查到的组织记为无数据
		Map<Long, Boolean> unLoadToCacheMap = new HashMap<>(resultMap.size());
		// Orgs missing from the result are cached as FALSE. Example: orgs [1,2,3] with rows only
		// for 2 give {1:F, 2:T, 3:F} and return true.
		for (Long orgId : useOrgIds) {
			Boolean isLoad = null == resultMap.get(orgId) ? Boolean.FALSE : Boolean.TRUE;
			unLoadToCacheMap.put(orgId, isLoad);
		}
		BaseDataCtrlCache.updateIsHasBaseDataUseRangeBatch(entity, unLoadToCacheMap);
		return true;
	}

	private static QFilter removeDuplicateData(String entity, String tableName, StringBuilder builder,
			QFilter useRangeFilter) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());
		String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
		// Whether any row has an id different from its master id is cached per entity. The cache
		// is checked first, and only on a miss is the database queried.
		Boolean isHasIndividualData = BaseDataCtrlCache.isHasIndividualData(entity);
		boolean hasIdentify = false;
		if (null != isHasIndividualData) {
			hasIdentify = isHasIndividualData;
		} else {
			// 是否存在独立分配数据
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append(" select  top 1 fid from ").append(tableName);
			sqlBuilder.append(" where fid <> ").append(masterIdFieldName);
			try (DataSet ds = DB.queryDataSet(BaseDataOrgUseRangAdapter.class.getName(), dbRoute, sqlBuilder);) {
				Iterator<Row> iter = ds.iterator();
				if (iter.hasNext()) {
					hasIdentify = true;
				}
			}
			BaseDataCtrlCache.updateIsHasIndividualData(entity, hasIdentify);
		}

		// Assigned row ids are mapped to their master ids. Example: rows 11 and 12 with master 10,
		// assigned to orgs 100 and 200, give id in {10}. Without such rows every id equals its
		// master, so the mapping would change nothing.
		if (hasIdentify) {
			StringBuilder sql = new StringBuilder();
			sql.append("select ").append(masterIdFieldName);
			sql.append(" from ").append(tableName);
			sql.append(" where ").append("fid in ").append(builder);
			useRangeFilter = QFilter.sqlExpress("id", "in", sql.toString());
		}
		return useRangeFilter;
	}

	/**
	 * 查询下拉数据。用户传了组织的话会自动加上使用范围的过滤。
	 * 
	 * @param entityId
	 * @param orgId
	 * @param filter
	 * @param selectFields
	 * @return
	 */
	public static DynamicObjectCollection queryBaseData(String entityId, Long orgId, QFilter filter,
			String selectFields) {
		QFilter baseDataIdsFilter;
		// No org, org 0 or an entity that is not controlled runs the caller's filter alone.
		if (orgId == null || orgId.equals(0L) || !BaseDataCtrlAdapter.checkBaseDataCtrl(entityId)) {
			return QueryServiceHelper.query(entityId, selectFields, new QFilter[] { filter });
		} else {
			if (BaseDataCommonService.isNewModel(entityId)) { // 新模型
				return new BaseDataCommonService().queryBaseData(entityId, orgId, filter, selectFields);
			}
			// Old-model entities get the audited single-org filter, which may lift the org to a
			// superior control unit, queried together with the caller's filter.
			baseDataIdsFilter = getBaseDataFilter(entityId, orgId);
		}
		return QueryServiceHelper.query(entityId, selectFields, new QFilter[] { baseDataIdsFilter, filter });
	}

	/**
	 * 查询下拉数据。用户传了组织的话会自动加上使用范围的过滤。优先从缓存获取
	 * 
	 * @param entityId
	 * @param orgId
	 * @param filter
	 * @param selectFields
	 * @return
	 */
	public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityId, Long orgId, QFilter filter,
			String selectFields) {
		QFilter baseDataIdsFilter;
		// Same routing as queryBaseData, but the result is loaded through the business-data cache
		// as a map.
		if (orgId == null || orgId.equals(0L) || !BaseDataCtrlAdapter.checkBaseDataCtrl(entityId)) {
			return BusinessDataServiceHelper.loadFromCache(entityId, selectFields, new QFilter[] { filter });
		} else {
			if (BaseDataCommonService.isNewModel(entityId)) { // 新模型
				return new BaseDataCommonService().queryBaseDataFromCache(entityId, orgId, filter, selectFields);
			}
			baseDataIdsFilter = getBaseDataFilter(entityId, orgId);
		}
		return BusinessDataServiceHelper.loadFromCache(entityId, selectFields,
				new QFilter[] { baseDataIdsFilter, filter });
	}

	/**
	 * 查询下拉数据。用户传了组织的话会自动加上使用范围的过滤。且可指定时间点查询
	 * 
	 * @param entityId
	 * @param orgId
	 * @param filter
	 * @param selectFields
	 * @return
	 */
	public static DynamicObjectCollection queryBaseDataByDate(String entityId, Long orgId, QFilter filter,
			String selectFields, Date queryDate) {
		QFilter baseDataIdsFilter;
		// Same routing as queryBaseData, with queryDate passed to both query paths and to the
		// new-model service.
		if (orgId == null || orgId.equals(0L) || !BaseDataCtrlAdapter.checkBaseDataCtrl(entityId)) {
			return QueryServiceHelper.queryByDate(entityId, selectFields, new QFilter[] { filter }, queryDate);
		} else {
			if (BaseDataCommonService.isNewModel(entityId)) { // 新模型
				return new BaseDataCommonService().queryBaseDataByDate(entityId, orgId, filter, selectFields, queryDate);
			}
			baseDataIdsFilter = getBaseDataFilter(entityId, orgId);
		}
		return QueryServiceHelper.queryByDate(entityId, selectFields, new QFilter[] { baseDataIdsFilter, filter },
				queryDate);
	}

	/**
	 * 刷新组织的基础资料分配、使用数据。即对基础资料使用范围_U 做重复数据校验。已批量处理
	 * 
	 * @param entity         对应基础资料的标识
	 * @param orgIdParamList 需要刷新对应基础资料的组织ID列表
	 */
	public static void refreshBaseDataUseRange(String entity, List<Long> orgIdParamList) {
		if (CollectionUtils.isEmpty(orgIdParamList)) {
			return;
		}
		// Duplicates are removed first, and new-model entities get the set without the list being
		// changed.
		Set<Long> tempOrgIds = new HashSet<>(orgIdParamList);
		if (BaseDataCommonService.isNewModel(entity)) {
			new BaseDataMaintenanceService(entity).correctOrgUseData(tempOrgIds);
			return;
		}
		// The caller's list is rewritten with the deduplicated ids, in HashSet order, so it must
		// be mutable.
		orgIdParamList.clear();
		orgIdParamList.addAll(tempOrgIds);
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);// 基础资料

		ORM orm = ORM.create();
		DynamicObject dataInfo = orm.newDynamicObject(EntityMetadataCache.getDataEntityType(entity));

		BillEntityType billEntityType = (BillEntityType) dataInfo.getDataEntityType();
		String billStatusKey = billEntityType.getBillStatus();
		// 获取基础资料表名
		String baseDataTableName = dt.getAlias();
		// 应用数据表
		String dataBaseUsingTableName = baseDataTableName + "UseReg";
		// 基础资料排除表
		String baseDataExcTableName = baseDataTableName + "Exc";
		// 基础资料使用范围表
		String baseDataUseRangeTableName = baseDataTableName + "_U";
		// 先查询控制组织视图
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		// Orgs are handled in chunks of 2000; for example, 4500 orgs give chunks of 2000, 2000 and
		// 500. The chunk list is cleared and reused, and the batch method may remove locked orgs
		// from it.
		List<Long> orgIdList = new ArrayList<>(2000);
		for (Long orgId : orgIdParamList) {
			orgIdList.add(orgId);
			if (orgIdList.size() == 2000) {
				// -- 基础资料批量刷一次使用范围
				refreshBaseDataUseRangeBatch(entity, billEntityType, billStatusKey, baseDataTableName,
						dataBaseUsingTableName, baseDataExcTableName, baseDataUseRangeTableName, ctrlView, orgIdList);
				orgIdList.clear();
			}
		}
		if (CollectionUtils.isNotEmpty(orgIdList)) {
			// -- 基础资料批量刷一次使用范围
			refreshBaseDataUseRangeBatch(entity, billEntityType, billStatusKey, baseDataTableName,
					dataBaseUsingTableName, baseDataExcTableName, baseDataUseRangeTableName, ctrlView, orgIdList);
		}
	}

	private static void refreshBaseDataUseRangeBatch(String entity, BillEntityType billEntityType, String billStatusKey,
			String baseDataTableName, String dataBaseUsingTableName, String excTableName, String useRangeTableName,
			DynamicObject ctrlView, List<Long> orgIdList){
		// 清理重复使用数据
		List<Object[]> clearUseRegParamList = new ArrayList<>(10); 
		// 应用数据表 -- 重新复制
		List<Object[]> useRegParamList = new ArrayList<>(10);
		// 自创建组织的数据重新复制一遍
		List<Object[]> selfParamList = new ArrayList<>(10);
		// 逐个组织加锁，拿不到锁的组织从本批中移除
		Iterator<Long> iterator = orgIdList.iterator();
		List<DLock> lockObjs = new ArrayList<>(orgIdList.size());
		while (iterator.hasNext()) {
			Long orgId = iterator.next();
			// Each org is locked with tryLock, which does not wait. An org another thread holds is
			// removed from this batch, which also changes the caller's chunk list.
			DLock dl = DLock.create("BD_CTRL_" + entity + "_" + orgId);
			if (!dl.tryLock()) {
				iterator.remove();
				continue;
			}
			lockObjs.add(dl);
		}
		// When every org was taken by others, the method returns before any database work and
		// writes no log.
		if (orgIdList.isEmpty()) {
			// 刷新动作被其他线程接管，则无需刷新
			return;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());
		// Deleting and re-inserting run in one new transaction, so _U is first emptied for every
		// org in the batch and then filled again from three sources.
		TXHandle h = null;
		try {
			h = TX.requiresNew();
			for (Long orgId : orgIdList) {
				List<Long> paramList = new ArrayList<>();
				paramList.add(orgId);
				clearUseRegParamList.add(paramList.toArray(new Object[0]));
			}
			DB.executeBatch(dbRoute, " delete from " + useRangeTableName + " where fuseorgid = ? ",
					clearUseRegParamList);
			for (Long orgId : orgIdList) {
				// Without a control view, or with a null org, the superior list stays empty and
				// the superior insert is skipped.
				List<Long> orgIds = new ArrayList<>(10); // 获取该组织的所有上级组织
				if (ctrlView != null && orgId != null) {
					orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), orgId);
				}
				// The UseReg insert needs the org three times: the selected use org, the _U
				// duplicate check and the Exc check.
				List<Long> paramList = new ArrayList<>(3);
				paramList.add(orgId);
				paramList.add(orgId);
				paramList.add(orgId);
				useRegParamList.add(paramList.toArray(new Object[0]));
				paramList = new ArrayList<>(2);
				// The self insert needs it twice: the create-org condition and the _U duplicate
				// check.
				paramList.add(orgId);
				paramList.add(orgId);
				selfParamList.add(paramList.toArray(new Object[0]));
				StringBuffer useRangeTable = new StringBuffer();
				useRangeTable.append(" insert into ").append(useRangeTableName).append(" (fdataid, fuseorgid)");
				// 不存在使用数据， 不存在不可用数据 不存在自行数据
				useRangeTable.append(" SELECT fid AS fdataid ").append(",? AS fuseorgid FROM ").append(baseDataTableName)
						.append(" WHERE fctrlstrategy = '6' ");
				if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
					String status = billEntityType.getProperty(billStatusKey).getAlias();
					useRangeTable.append(" and ").append(status).append(" = '").append(BillStatus.C.name()).append("' ");
				}
				useRangeTable.append(" AND fcreateorgid IN ( ");
				// One placeholder is added per superior. Example: superiors [1,2] give "IN ( ?,?
				// )" with params [org, 1, 2, org, org], in the order of the placeholders.
				for (int i = 0; i < orgIds.size(); i++) {
					if (i > 0) {
						useRangeTable.append(",");
					}
					// 每个上级组织一个参数占位
					useRangeTable.append("?");
				}
				useRangeTable.append(" ) ");
				useRangeTable.append(" and not exists(select ").append(useRangeTableName).append(".fdataid from ")
						.append(useRangeTableName).append(" ");
				useRangeTable.append(" where ").append(useRangeTableName).append(".fuseorgid = ? AND ")
						.append(baseDataTableName).append(".fid = ").append(useRangeTableName).append(".fdataid ) ");
				useRangeTable.append(" and not EXISTS( SELECT ").append(excTableName).append(".fdataid FROM ")
						.append(excTableName);
				useRangeTable.append(" WHERE ").append(excTableName).append(".fuseorgid = ? ");
				useRangeTable.append(" AND ").append(excTableName).append(".fdataid = ").append(baseDataTableName)
						.append(".fid)");
				// 有上级组织时，才写入上级组织的数据
				if (!orgIds.isEmpty()) {
					paramList = new ArrayList<>(10);
					paramList.add(orgId);
					paramList.addAll(orgIds);
					paramList.add(orgId);
					paramList.add(orgId);
					DB.execute(dbRoute, String.valueOf(useRangeTable), paramList.toArray(new Object[0]));
				}

			}
			// -- 应用数据使用范围
			StringBuffer useRangeTable = new StringBuffer();
			useRangeTable.append(" insert into ").append(useRangeTableName).append(" (fdataid, fuseorgid)");
			// 不存在使用数据， 不存在不可用数据
			useRangeTable.append(" SELECT fdataid AS fdataid, fuseorgid AS fuseorgid FROM ").append(dataBaseUsingTableName)
					.append(" WHERE fuseorgid = ? ");
			useRangeTable.append(" and not exists(select ").append(useRangeTableName).append(".fdataid from ")
					.append(useRangeTableName).append(" ");
			useRangeTable.append(" where ").append(useRangeTableName).append(".fuseorgid = ? AND ")
					.append(dataBaseUsingTableName).append(".fdataid = ").append(useRangeTableName).append(".fdataid) ");
			useRangeTable.append(" and not EXISTS( SELECT ").append(excTableName).append(".fdataid FROM ")
					.append(excTableName);
			useRangeTable.append(" WHERE ").append(excTableName).append(".fuseorgid = ? ");
			useRangeTable.append(" AND ").append(excTableName).append(".fdataid = ")
					.append(dataBaseUsingTableName).append(".fdataid)");
			// UseReg rows are copied for every org in one batch, skipping rows already in _U and
			// rows listed in Exc.
			DB.executeBatch(dbRoute, String.valueOf(useRangeTable), useRegParamList);
			useRangeTable = new StringBuffer();
			useRangeTable.append(" insert into ").append(useRangeTableName).append(" (fdataid, fuseorgid)");
			// 自创建组织的数据，不存在使用数据
			useRangeTable.append(" SELECT fid AS fdataid, fcreateorgid AS fuseorgid FROM ").append(baseDataTableName)
					.append(" WHERE fcreateorgid = ? ");
			useRangeTable.append(" and not exists(select ").append(useRangeTableName).append(".fdataid from ")
					.append(useRangeTableName);
			useRangeTable.append(" where ").append(useRangeTableName).append(".fuseorgid = ? AND ")
					.append(baseDataTableName).append(".fid = ").append(useRangeTableName).append(".fdataid ) ");
			// Rows the org created itself are copied last. Unlike the other two inserts, this one
			// does not consult the Exc table.
			DB.executeBatch(dbRoute, String.valueOf(useRangeTable), selfParamList);

			// 更新缓存
			BaseDataCtrlCache.cleanIsHasBaseDataUseRange(entity, orgIdList);
			// 标记这些组织的使用范围缓存
			Map<String, String> baseDataUseRangeUnLoad = new HashMap<>(orgIdList.size());
			for (Long orgId : orgIdList) {
				String key = entity + orgId;
				baseDataUseRangeUnLoad.put(key, "true");
			}
			BaseDataCtrlCache.updateBaseDataUseRangeBatch(baseDataUseRangeUnLoad);
		} catch (Exception e) {
			// Errors are logged and not rethrown. The transaction is rolled back, so the batch's
			// orgs keep their use range, and no log is written. The finally block always closes
			// the transaction and then releases every lock taken.
			logger.error("在读写分享环境，刷新基础资料使用范围可能有异常。暂不处理。", e);
			if (h != null) {
				h.markRollback();
			}
			return;
		} finally {
			if (h != null) {
				h.close();
			}
			if (CollectionUtils.isNotEmpty(lockObjs)) {
				for (DLock dl : lockObjs) {
					dl.unlock();
				}
			}
		}
		// 记录清除缓存操作日志，传副本：调用方会清空并复用该列表，而日志是异步写的
		addBatchLog(new ArrayList<>(orgIdList), entity);
	}

	/**
	 * 清除缓存时，记录操作日志
	 *
	 * @param orgIdList 组织ID
	 * @param entity    基础资料标识
	 */
	private static void addBatchLog(List<Long> orgIdList, String entity) {
		// The time is taken before the task is submitted, so every entry carries the time of the
		// refresh, not the time of the later write.
		Date opTime = new Date();
		// 异步添加日志
		BaseDataThreadPools.submit(() -> {
			// The task reads user, IP, client, tenant and language from RequestContext.get(), and
			// the caller's context is handed to submit along with the task.
			RequestContext context = RequestContext.get();
			String opName = ResManager.loadKDString("清除缓存", "BaseDataOrgUseRangAdapter_0", "bos-mservice-bd");
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
			String appId = null != mainEntityType ? mainEntityType.getAppId() : null;
			List<AppLogInfo> logInfos = new ArrayList<>(orgIdList.size());
			QFilter[] filters = new QFilter[]{new QFilter("id", "in", orgIdList)};
			// Org names are loaded in one cached call. An org that is not found is logged with an
			// empty name.
			Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", filters);
			for (Long orgId : orgIdList) {
				AppLogInfo appLogInfo = new AppLogInfo();

				appLogInfo.setUserID(context.getCurrUserId());
				appLogInfo.setClientIP(context.getLoginIP());
				appLogInfo.setClientType(context.getClient());
				appLogInfo.setClientName(context.getClient());

				appLogInfo.setAccountId(context.getAccountId());
				appLogInfo.setTenantId(context.getTenantId());
				appLogInfo.setLanguage(context.getLang().name());
				appLogInfo.setOrgID(context.getOrgId());

				appLogInfo.setOpTime(opTime);
				appLogInfo.setOpName(opName);
				appLogInfo.setBizObjID(entity);
				appLogInfo.setBizAppID(appId);

				DynamicObject org = orgMap.get(orgId);
				String orgName = null == org ? "" : org.getString("name");
				String opDescription = String.format(ResManager.loadKDString("清除缓存成功，组织：%1$s，实体：%2$s", "BaseDataOrgUseRangAdapter_1", "bos-mservice-bd"), orgName, entity);
				appLogInfo.setOpDescription(opDescription);
				logInfos.add(appLogInfo);
			}
			// 批量保存日志数据
			LogServiceHelper.addBatchLog(logInfos);
			return true;
		}, BaseDataTaskType.CTRL_OPLOG_WRITE_TASK, RequestContext.get());
	}
}
