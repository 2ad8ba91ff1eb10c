/*
 * Maintains per-organization individualized copies of base data records and the tables that decide
 * which organization sees which record. Single and batch individualization clone a master record
 * into a new row owned by the use organization and save it. For the old model they then write
 * use-registration (UseReg), use-range (_U) and exclusion (Exc) rows, branching on the control
 * strategy, so that the use organization sees the copy instead of the source. The new model hands
 * this work to BaseDataCustomService. fixExcTable repairs exclusions from existing registrations,
 * and forceSynEntryToCustom copies entry rows from masters to their copies using a SynContext
 * shared across pages and a CurrContext per copy.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.IBaseDataSynExtService;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.bd.service.IndividualizeService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.service.internal.BaseDataSupplementService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 个性化适配
 */
@SdkInternal
public class IndividualizeAdapter {

    /**
     * logger
     */
    private static Log logger = LogFactory.getLog(IndividualizeAdapter.class);

    /**
     * 个性化预验证其中包括：
     * 1. 全局共享类型数据不允许个性化
     * 2. 私有类型数据不允许个性化
     * 3. 校验的数据不是个性化的数据
     * 4. 不能个性化自己创建的数据
     * 5. 同一条数据不能同时进行个性化
     *
     * @param entity 实体标识
     * @param useOrgId 使用组织ID
     * @param dataList 要个性化的基础资料列表
     * @return 个性化检验结果：key -> dataid(源数据id), value -> message(信息)
     */
    public static Map<Long, String> individualizePreVerify(String entity, Long useOrgId,
        List<DynamicObject> dataList) {
        // The checks run in a fixed order for each record, and the first failing check wins, so
        // each data id maps to at most one message. Records that pass every check do not appear in
        // the returned map, so an empty map means the whole list may be individualized.
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        Map<Long, String> verifyResult = new HashMap<>(16);
        boolean isNewModel = BaseDataCommonService.isNewModel(entity);
        // One mutex handle serves the whole loop. It is only asked for existing lock info here and
        // never acquires or releases a lock itself.
        DataMutex dataMutex = DataMutex.create();

        for (DynamicObject dynamicObject : dataList) {
            // Assumes the primary key is a Long. A record whose pk has another type fails this
            // cast with a ClassCastException.
            Long dataId = (Long)dynamicObject.getPkValue();
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            // Strategies "5" and "7" are rejected outright with their own messages. The continue
            // skips the later checks, so a later put never overwrites the first message for the
            // same id.
            if ("5".equals(ctrlStrategy)) {
                verifyResult.put(dataId, ResManager.loadKDString("全局共享类型数据不允许个性化。", "IndividualizeAdapter_0",
                    "bos-mservice-bd"));
                continue;
            }

            if ("7".equals(ctrlStrategy)) {
                verifyResult.put(dataId,
                    ResManager.loadKDString("私有类型数据不允许个性化。", "IndividualizeAdapter_1", "bos-mservice-bd"));
                continue;
            }

            // A record counts as a master only when its pk equals its master-id value. A copy
            // keeps the master id of its source, so for example pk 200 with master id 100 is
            // rejected here.
            Long masterId = dynamicObject.getLong(masterIdPropName);
            if (!dataId.equals(masterId)) {
                verifyResult.put(dataId,
                    ResManager.loadKDString("已个性化的数据不允许再个性化。", "IndividualizeAdapter_2", "bos-mservice-bd"));
                continue;
            }

            // Rejects data whose create org is the requested use org. A null useOrgId never
            // equals the create org, so this check then passes.
            Long createOrg = dynamicObject.getLong("createorg");
            if (createOrg.equals(useOrgId)) {
                verifyResult.put(dataId,
                    ResManager.loadKDString("不能个性化自己创建的数据。", "IndividualizeAdapter_3", "bos-mservice-bd"));
                continue;
            }

            // 如果是新模型 需要校验数据是否正在个性化中
            if (isNewModel) {
                // Only new-model entities are checked for a lock keyed by the data id, the group
                // "individuation" and the entity. Any non-null lock info is reported as a
                // concurrent individualization. There is no continue, because this is the last
                // check.
                Map<String, String> lockInfo =  dataMutex.getLockInfo(dataId.toString(), "individuation", entity);
                if (null != lockInfo) {
                    verifyResult.put(dataId,
                        ResManager.loadKDString("该数据正在个性化中，不能同时对同一条数据进行个性化。", "IndividualizeAdapter_4",
                            "bos-mservice-bd"));
                }
            }
        }

        return verifyResult;
    }

    /**
     * 单条数据个性化
     * @param dataInfo 个性化数据
     * @return 是否个性化成功
     */
    public static boolean individualize(final DynamicObject dataInfo) {
        // 创建组织ID
        final Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);
        // 使用组织ID
        final Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, "useorg");
        // 创建组织或使用组织为0时，表示没有值，不允许个性化
        // 若创建组织与使用组织不同，则按照个性化处理，产生一份新的数据
        if (createOrgId != 0L && useOrgId != 0L && !createOrgId.equals(useOrgId)) {
            // 复制的数据，用于保存为新数据
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // Runs only when both org ids are non-zero and differ; otherwise the method falls
            // through to return false. A deep clone of the source becomes the new record. The
            // source object itself is changed only in its id, which is switched to the new pk at
            // the end.
            DynamicObject newDataInfo = (DynamicObject)cloneUtils.clone(dataInfo);
            // 实体类型
            String entityType = dataInfo.getDataEntityType().getName();
            // 个性化补充处理
            new IndividualizeService(entityType).individualizeSupplement(dataInfo, newDataInfo, useOrgId);
            // The model flag decides how index and source fields are filled. It also decides
            // whether the method later delegates to BaseDataCustomService and returns early,
            // skipping the old-model table maintenance.
            boolean isNewModel = BaseDataCommonService.isNewModel(entityType);
            // 填充个性化mastid和pk相关信息
            if (isNewModel) {
                // For the new model, the service fills the index and source-id fields of the copy
                // from the source pk.
                new BaseDataCustomService(entityType).setIndexAndSourceId(newDataInfo, (Long)dataInfo.getPkValue());
            }
            else {
                // Old-model entities may lack these three properties, so setting them can throw.
                // The exception is logged and individualization goes on with the clone unchanged.
                try {
                    // 旧模型不支持这些字段 这里会出现异常
                    newDataInfo.set("bitindex", null); // 清空位图
                    newDataInfo.set("sourcedata", null);
                    newDataInfo.set("srcindex", null);
                }
                catch (Exception e) {
                    logger.error("新模型个性化数据，设置相关位图字段信息发生异常...", e);
                }
            }
            // 拷贝一份数据为新创建对象
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityType);
            // The source pk and master id are captured before the clone's id is cleared. The copy
            // keeps the source's master id, so both rows belong to the same master, while the null
            // id makes the save below insert a new row.
            Object oldPk = dataInfo.getPkValue();
            Object masterId = dataInfo.get(masterIdPropName);
            newDataInfo.set("id", null);
            // Ownership of the copy moves to the use org. createorg, its _id form and org_id are
            // all set, so the copy's create org equals its use org from now on.
            newDataInfo.set("createorg", useOrgId);
            newDataInfo.set("createorg_id", useOrgId);
            newDataInfo.set("org_id", useOrgId);
            newDataInfo.set(masterIdPropName, masterId);
            // The supplement service takes pairs of {source, copy}. This one-element list lets the
            // single case reuse the batch form.
            List<DynamicObject[]> dataList = new ArrayList<>(1);
            DynamicObject[] individualizeData = {dataInfo, newDataInfo};
            dataList.add(individualizeData);
            // 个性化补充处理（拷贝组织参数的动态属性）
            new BaseDataSupplementService().individualizeSupplement(entityType, dataList);
            // Versioning steers several branches below: the strategy rewrite, the tree parent
            // handling, how the tree hierarchy is corrected, and whether strategy "6" adds
            // exclusions and repairs ranges.
            boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entityType);
            // 非版本化时，控制策略为5的个性化数据变更为7
            String ctrlStrategy = dataInfo.getString("ctrlstrategy");
            // Without versioning, a copy of strategy "5" data is stored as "7". The local
            // ctrlStrategy still holds the source value, so the branching further down follows the
            // source strategy.
            if ("5".equals(ctrlStrategy) && !enableVersion) {
                newDataInfo.set("ctrlstrategy", "7");
            }
            // For non-versioned tree entities, the copy's parent must point at the use org's own
            // copy of the parent rather than at the source parent. The parent may already be a
            // loaded object, or a raw Long id that is loaded here.
            if (BaseDataCommonService.isTreeType(entityType) && !enableVersion) { // 树型 需要重新处理 parent_id
                DynamicObject parentObj = null;
                // -1 remains the filter value when no parent, or no parent master id, can be
                // resolved.
                Long parentMasterId = -1L;
                if (dataInfo.get("parent") instanceof DynamicObject) {
                    parentObj = dataInfo.getDynamicObject("parent");
                } else if(dataInfo.get("parent") instanceof Long){
                    parentObj = BusinessDataServiceHelper.loadSingle(dataInfo.get("parent"),
                            entityType);
                }
                if(parentObj != null) {
                    // The parent's master id may be held either as a reference object or as a
                    // plain Long. Any other shape leaves -1.
                    if (parentObj.get(masterIdPropName) instanceof DynamicObject){
                        DynamicObject master = parentObj.getDynamicObject(masterIdPropName);
                        parentMasterId = (Long) master.getPkValue();
                    } else if(parentObj.get(masterIdPropName) instanceof Long){
                        parentMasterId = (Long) parentObj.get(masterIdPropName);
                    }
                }

                // 查找使用组织下父节点对应的个性化数据
                QFilter[] filters = new QFilter[] { new QFilter(masterIdPropName, "=", parentMasterId),
                    new QFilter("createorg", "=", useOrgId),
                    new QFilter(masterIdPropName, "!=", "id", true) };
                // The filters select a row of the parent's master that was created by the use org
                // and whose master id differs from its own id, which is the use org's copy. When
                // no such row exists, parent_id keeps the cloned value.
                DynamicObject p = QueryServiceHelper.queryOne(entityType, "id", filters);
                if(p != null){
                    newDataInfo.set("parent_id", p.getLong("id"));
                }
            }

            // Saving assigns the generated pk to newDataInfo. When rows are returned, an _r3 row
            // with frefstatus '1' is inserted under its own requiresNew transaction, so a failure
            // there is logged and rolled back on its own.
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] {newDataInfo});
            if (saveObjs != null && saveObjs.length > 0) {
                String baseDataTableName = dataInfo.getDataEntityType().getAlias();
                String r3TableName = baseDataTableName + "_r3";

                String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
                DBRoute dbRoute = DBRoute.of(dbRouteKey);

                DynamicObject saveObj = (DynamicObject)saveObjs[0];
                String insertSql =
                    "insert into " + r3TableName + "(fid,frefstatus) values(" + saveObj.getPkValue() + ",'1')";
                try (
                   TXHandle h = TX.requiresNew()) {
                    try {
                        DB.execute(dbRoute, insertSql, null);
                    }
                    catch (Exception e1) {
                        logger.error(e1);
                        h.markRollback();
                    }
                }
            }

            // After saving, the optional control plugin and then the sub-extension service each
            // receive the copy. The extension also receives the source, so it can compare both.
            IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataCtrlAdapter.getBaseDataCtrlPlugin(entityType);
            if (baseDataCtrlPlugin != null) {
                baseDataCtrlPlugin.handleModify(newDataInfo);
            }

            // 扩展点,供各个基础资料处理个性化时额外的业务逻辑
            IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityType);
            ext.handleModify(dataInfo, newDataInfo);

            // newPk is read after the save, so it is the generated key. The oldPk/newPk pair feeds
            // the hierarchy corrections below.
            Long newPk = (Long)newDataInfo.getPkValue();
            boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entityType);

            // New-model path: after handleCustomBaseData and any hierarchy correction, the method
            // returns here and never reaches the table maintenance below. Any exception inside
            // this block is logged and rethrown as a business exception.
            if (isNewModel) {
                try {
                    // 处理基础资料个性化逻辑
                    new BaseDataCustomService(entityType).handleCustomBaseData(entityType, useOrgId, newDataInfo);
                    // 非末级时校正树形层级
                    if (isAssignUnDetail && !newDataInfo.getBoolean("isleaf")) {
                        // Correction applies only to non-leaf copies of assign-un-detail entities.
                        // Versioned data goes through the extension with an old-to-new pk map.
                        // Otherwise strategy "2" passes an empty map and "1" passes the map, and
                        // other strategies are not corrected.
                        if (enableVersion) {
                            ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                                Collections.singletonMap((Long)oldPk, newPk));
                        }
                        else if ("2".equals(ctrlStrategy)) {
                            new TreeBaseDataCommonService(entityType).correctTreeDataHierarchy(useOrgId,
                                Collections.singletonList(newPk), Collections.emptyMap());
                        }
                        else if ("1".equals(ctrlStrategy)) {
                            new TreeBaseDataCommonService(entityType).correctTreeDataHierarchy(useOrgId,
                                Collections.singletonList(newPk), Collections.singletonMap((Long)oldPk, newPk));
                        }
                    }
                    // Switching the caller's object to the new pk is the last step before
                    // returning true, so if an exception is thrown the source object keeps its
                    // original id.
                    dataInfo.set("id", newPk);
                    return true;
                }
                catch (Exception e) {
                    logger.error("更新位图信息异常", e);
                    throw new KDBizException(
                        ResManager.loadKDString("更新位图信息异常。", "IndividualizeAdapter_7", "bos-mservice-bd"));
                }
            }

            // 将新的数据记录到使用登记表中
            List<Long> useOrgSet = new ArrayList<>(Collections.singletonList(useOrgId));
            // Old-model order: register the copy for the use org, add its use range, exclude the
            // source in the use org, then delete the source's use-range row there. After these
            // steps the use org reaches the copy and no longer the source.
            List<Long> dataIds = new ArrayList<>(Collections.singletonList((Long)newDataInfo.getPkValue()));
            BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityType, dataIds, useOrgId, useOrgId, useOrgSet,
                ctrlStrategy, false);
            // 1. 将新创建的数据与新的使用组织进行关联，添加对象关联关系。
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityType, dataIds, useOrgSet);
            // 2. 保存管控表（排除表）的数据
            List<Long> useOrgs = new ArrayList<>(Collections.singletonList(useOrgId));
            // The exclusion is keyed by the pk read from dataInfo rather than by oldPk. Both are
            // still the source pk at this point, because dataInfo's id is replaced only at the
            // end.
            saveBaseDataExc(dataInfo, (Long)oldPk, createOrgId, useOrgs);
            // 3. 删除关联表中原数据在新的使用组织下的数据
            deleteBaseDataUseRange(dataInfo, useOrgs);
            // 清理使用组织的基础资料过滤缓存
            BaseDataCtrlCache.clearBaseDataFilter(entityType, new HashSet<>(useOrgSet));
            // 查询控制策略表中控制组织视图的数据
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(dataInfo.getDataEntityType().getName());
            // Without a configured control view the method returns false, even though the copy is
            // already saved and registered. The id switch and the cache flag update are then
            // skipped.
            if (null == ctrlView) {
                return false;
            }
            // 控制策略为2或4
            if ("2".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {
                // For strategies "2" and "4", the non-versioned correction passes an empty map.
                // The use org's filter cache is cleared once more afterwards.
                if (isAssignUnDetail && !newDataInfo.getBoolean("isleaf")) {
                    if (enableVersion) {
                        ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                            Collections.singletonMap((Long)oldPk, newPk));
                    }
                    else {
                        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityType);
                        service.correctTreeDataHierarchy(useOrgId, Collections.singletonList(newPk),
                            Collections.emptyMap());
                    }

                }
                BaseDataCtrlCache.clearBaseDataFilter(entityType, new HashSet<>(Collections.singletonList(useOrgId)));
            }
            // 控制策略为1或3
            else if ("1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
                // Strategies "1" and "3" also rework the registrations of the use org's
                // subordinate organizations through handleCuAssignExc before correcting the
                // hierarchy with the old-to-new map.
                handleCuAssignExc(dataInfo, (Long)oldPk, newDataInfo, (Long)ctrlView.getPkValue());
                if (isAssignUnDetail && !newDataInfo.getBoolean("isleaf")) {
                    if (enableVersion) {
                        ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                            Collections.singletonMap((Long)oldPk, newPk));
                    }
                    else {
                        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityType);
                        service.correctTreeDataHierarchy(useOrgId, Collections.singletonList(newPk),
                            Collections.singletonMap((Long)oldPk, newPk));
                    }
                }
            }
            // 控制策略为6：处理使用组织的所有下级组织
            else if ("6".equals(ctrlStrategy)) {
                // Strategy "6" collects all subordinates of the use org in the control view and
                // gives them a use range on the copy. Non-versioned data then also gets exclusions
                // of the source and removal of its ranges for those orgs, followed by a
                // duplicate-range repair for the master.
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(useOrgId);
                List<Long> allSubordinateOrgList =
                    OrgUnitServiceHelper.getAllSubordinateOrgs((Long)ctrlView.getPkValue(), orgIds, false);
                if (allSubordinateOrgList != null && allSubordinateOrgList.size() > 0) {
                    List<Long> orgIdList = new ArrayList<>(allSubordinateOrgList);
                    BaseDataOrgRelationAdapter.saveBaseDataUseRange(new DynamicObject[] {newDataInfo}, orgIdList);
                    if (!enableVersion) {
                        saveBaseDataExc(dataInfo, (Long)oldPk, createOrgId, orgIdList);
                        deleteBaseDataUseRange(dataInfo, orgIdList);
                        List<Long> masterIds = new ArrayList<>(1);
                        masterIds.add(dataInfo.getLong(masterIdPropName));
                        BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
                        baseDataRepairService.repairDupUseRang(entityType, orgIdList, masterIds);
                    }
                }
            }
            // Reached only on the old-model path with a control view present. It marks the entity
            // as having individualized data in the cache.
            dataInfo.set("id", newPk);
            // 修改基础资料(是否存在个性化数据) 缓存状态
            BaseDataCtrlCache.updateIsHasIndividualData(entityType, true);
            return true;
        }
        // Returned when the create org or the use org is 0, or when both are the same org; in that
        // case nothing is saved. Example: create org 10 and use org 10 give false.
        return false;
    }

    /**
     * 批量个性化基础数据
     *
     * @param entity 实体名称
     * @param useOrgId 使用组织ID
     * @param dataList 数据 数据[0]为原数据，数据[1]为个性化数据
     * @return 校验不通过的信息：key -> 新数据id, value -> message
     */
    public static Map<Long, String> batchIndividualize(String entity, Long useOrgId, List<DynamicObject[]> dataList) {
        // 新模型由个性化服务处理
        if (BaseDataCommonService.isNewModel(entity)) {
            // New-model entities are handed entirely to the custom service, and its result is
            // returned unchanged. Everything below is the old-model path.
            return new BaseDataCustomService(entity).batchCustomBaseData(entity, useOrgId, dataList);
        }
        // 保存个性化数据
        saveCustomData(useOrgId, dataList, entity);
        // saveCustomData runs first and may replace pair[1] with a saved clone, so the loop below
        // reads the persisted copies and their generated pks.
        boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entity);
        // Maps source pk to copy pk only for strategies "1" and "3", so the final correction can
        // remap references. resetLeaves collects the non-leaf copies for strategies "1" to "4".
        Map<Long, Long> original2CurrPkMap = new HashMap<>(dataList.size());
        List<Long> resetLeaves = new ArrayList<>(dataList.size());
        // 封装校验不通过的信息
        Map<Long, String> verifyResult = new HashMap<>(dataList.size()); // key-id，value-message
        List<Long> oldDataIds = new ArrayList<>(dataList.size());
        // 日志信息
        Map<Long, String> failedDetail = new HashMap<>(dataList.size());
        for (DynamicObject[] dynamicObjects : dataList) {
            // 个性化的数据
            DynamicObject oldObj = dynamicObjects[0];
            DynamicObject newObj = dynamicObjects[1];
            // 原数据或个性化数据为空时跳过
            if (oldObj == null || newObj == null) {
                // Pairs with a missing side are skipped and are also left out of oldDataIds, so
                // they do not appear in the log.
                continue;
            }
            Long oldDataId = (Long)oldObj.getPkValue(); // 取原数据的id
            oldDataIds.add(oldDataId);
            // 控制策略
            String ctrlStrategy = newObj.getString("ctrlstrategy");
            // 新数据id
            Long newPk = (Long)newObj.getPkValue();
            // A null strategy records a failure in both maps but does not skip the pair.
            // Registration below still runs, and none of the strategy branches matches.
            if (ctrlStrategy == null) {
                // 个性化的数据如果控制策略为空，则视为不合法
                String msg =
                    ResManager.loadKDString("基础资料控制策略类型不能为空。", "IndividualizeAdapter_5", "bos-mservice-bd");
                verifyResult.put(newPk, msg);
                failedDetail.put(oldDataId, msg);
            }

            // 创建组织ID
            Long newDataCreateOrg = BaseDataCommonService.getLongPropertyFromDynamicObject(newObj, "createorg");
            // 原数据创建组织
            Long oldDataCreateOrg = BaseDataCommonService.getLongPropertyFromDynamicObject(oldObj, "createorg");

            // 将新的数据记录到使用登记表中
            List<Long> useOrgSet = new ArrayList<>();
            // The copy's own create org is passed as both the create and the admin org, while the
            // registered use org is useOrgId.
            useOrgSet.add(useOrgId);
            List<Long> dataIds = new ArrayList<>(1);
            dataIds.add((Long)newObj.getPkValue());

            BaseDataOrgRelationAdapter.saveBaseDataUseReg(entity, dataIds, newDataCreateOrg, newDataCreateOrg, useOrgSet,
                ctrlStrategy, false);
            // 1. 将新创建的数据与新的使用组织进行关联，添加对象关联关系。
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entity, dataIds, useOrgSet);

            // 2. 保存排除表的数据
            List<Long> useOrgs = new ArrayList<>();
            useOrgs.add(useOrgId);
            // The source is excluded in the use org under the source's create org, and then its
            // use-range row there is deleted, so the use org stops reaching the source.
            saveBaseDataExc(oldObj, (Long)oldObj.getPkValue(), oldDataCreateOrg, useOrgs);
            // 3. 删除关联表中以往符合新的使用组织的数据
            deleteBaseDataUseRange(oldObj, useOrgs);

            // 查询控制策略表中控制组织视图的数据
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(oldObj.getDataEntityType().getName());
            // A missing control view stops the whole batch at the first pair that reaches this
            // point. Later pairs are not registered, and the cache flag and the log at the end are
            // skipped.
            if (null == ctrlView) {
                // 控制策略视图未配置,终止循环
                verifyResult.put(newPk,
                    ResManager.loadKDString("基础资料控制视图不能为空。", "IndividualizeAdapter_6", "bos-mservice-bd"));
                return verifyResult;
            }
            // 控制策略为2或4
            if ("2".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {
                // Strategies "2" and "4" run registration, range, exclusion and range deletion
                // again with a one-org list that holds useOrgId.
                List<Long> useOrgIdList = new ArrayList<>();
                useOrgIdList.add(useOrgId);
                BaseDataOrgRelationAdapter.saveBaseDataUseReg(entity, dataIds, newDataCreateOrg, newDataCreateOrg,
                    useOrgIdList, ctrlStrategy, false);
                BaseDataOrgRelationAdapter.saveBaseDataUseRange(entity, dataIds, useOrgIdList);
                // 保存排除表的数据
                saveBaseDataExc(oldObj, (Long)oldObj.getPkValue(), oldDataCreateOrg, useOrgIdList);
                // 删除关联表中以往符合新的使用组织的数据
                deleteBaseDataUseRange(oldObj, useOrgIdList);
                // Non-leaf copies are queued for one batched hierarchy correction after the loop,
                // without any old-to-new mapping.
                if (isAssignUnDetail && !newObj.getBoolean("isleaf")) {
                    resetLeaves.add(newPk);
                }
            }
            // 控制策略为1或3
            else if ("1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
                // Strategies "1" and "3" rework the subordinates' registrations. Non-leaf copies
                // are queued and also recorded in the old-to-new map.
                handleCuAssignExc(oldObj, (Long)oldObj.getPkValue(), newObj, (Long)ctrlView.getPkValue());
                // 非末级需要重新计算层级
                if (isAssignUnDetail && !newObj.getBoolean("isleaf")) {
                    resetLeaves.add(newPk);
                    original2CurrPkMap.put((Long)oldObj.getPkValue(), newPk);
                }
            }
            // 控制策略为6：排除使用组织的所有下级组织
            else if ("6".equals(ctrlStrategy)) {
                // Strategy "6" only adds exclusions of the source across the use org's
                // subordinates. The third argument here is true, whereas individualize passes
                // false.
                List<Long> orgIds = new ArrayList<>(Collections.singletonList(useOrgId));
                List<Long> orgIdList = new ArrayList<>(
                    OrgUnitServiceHelper.getAllSubordinateOrgs((Long)ctrlView.getPkValue(), orgIds, true));
                saveBaseDataExc(oldObj, (Long)oldObj.getPkValue(), oldDataCreateOrg, orgIdList);
            }
        }
        // 更新非末级数据的树形层级
        if (isAssignUnDetail && !resetLeaves.isEmpty()) {
            // One correction call covers all queued copies. The map holds entries only for
            // strategies "1" and "3".
            new TreeBaseDataCommonService(entity).correctTreeDataHierarchy(useOrgId, resetLeaves,
                original2CurrPkMap);
        }
        // 未设置日志来源时，设为其它
        Map<String, Object> threadLocal = BDCtrlLogHelper.THREAD_LOCAL.get();
        if (null == threadLocal || null == threadLocal.get("source")) {
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.OTHER);
        }
        // 修改基础资料(是否存在个性化数据) 缓存状态
        BaseDataCtrlCache.updateIsHasIndividualData(entity, true);
        // 保存日志
        BDCtrlLogHelper.saveIndividualizeLog(entity, oldDataIds, useOrgId, failedDetail);
        return verifyResult;
    }

    // region private.method

    /**
     * 保存个性化数据
     * @param useOrgId 使用组织ID
     * @param dataList 个性化数据配置信息
     * @param entity 实体标识
     */
    private static void saveCustomData(Long useOrgId, List<DynamicObject[]> dataList, String entity) {
        // 个性化补充处理
        Map<Object, DynamicObject> dataMap = new BaseDataSupplementService().individualizeSupplement(entity, dataList);
        // dataMap is keyed by master id when checked below. A copy is added only when its master
        // id has no entry yet, and every value of the map is saved in one call.
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        List<DynamicObject> needSaveDataList = new ArrayList<>(dataList.size());
        // 收集需要保存的数据
        for (DynamicObject[] node : dataList) {
            DynamicObject newObj = node[1];
            if (node[0] == null || newObj == null) {
                continue;
            }
            // 避免被组织分配的，误当作保存的数据，清空主键id
            if (node[0].getPkValue().equals(newObj.getPkValue())) {
                // When a copy has the same pk as its source, it is cloned and written back into
                // the pair, so callers see the clone. The clone gets no id or index fields, moves
                // to the use org and keeps the source's master, so saving it inserts a new row.
                CloneUtils cloneUtils = new CloneUtils(true, true);
                newObj = node[1] = (DynamicObject)cloneUtils.clone(newObj);
                newObj.set("id", null);
                newObj.set("createorg", useOrgId);
                try {
                    // 旧模型不支持这些字段 这里会出现异常
                    newObj.set("bitindex", null);
                    newObj.set("sourcedata", null);
                    newObj.set("srcindex", null);
                }
                catch (Exception e) {
                    // 旧模型不支持这些字段时忽略
                }
                newObj.set("createorg_id", useOrgId);
                newObj.set("org_id", useOrgId);
                newObj.set(masterIdPropName, node[0].getLong(masterIdPropName)); // 关联原数据的master
            }
            // A null or 0 pk marks an unsaved copy. Only the first copy per master id goes into
            // dataMap; for example, a second pair with master 100 is collected for the plugin but
            // is not in the saved array.
            if (newObj.getPkValue() == null || newObj.getPkValue().equals(0L)) { // 标识新的对象，需要保存
                needSaveDataList.add(newObj);
                Object masterId = newObj.get(masterIdPropName);
                if (!dataMap.containsKey(masterId)) { // 同一组说明已有属性数据
                    dataMap.put(masterId, newObj);
                }
            }
        }
        // Saving fills in the pks of the objects in place. batchIndividualize later reads them
        // through the pairs.
        if (!dataMap.isEmpty()) {
            SaveServiceHelper.save(dataMap.values().toArray(new DynamicObject[0]));
        }
        if (!needSaveDataList.isEmpty()) {
            // 设置使用组织并调用基础资料控制插件处理个性化数据
            try {
                // Each newly collected copy gets useorg set to the loaded bos_org record before
                // the plugin sees it. Any exception from loading or from the plugin is logged and
                // swallowed, so the save above stands.
                IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataCtrlAdapter.getBaseDataCtrlPlugin(entity);
                if (baseDataCtrlPlugin != null) {
                    QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", useOrgId) };
                    DynamicObject useOrg = BusinessDataServiceHelper.loadSingle("bos_org", qFilters);
                    for (DynamicObject newDataInfo : needSaveDataList) {
                        newDataInfo.set("useorg", useOrg);
                        baseDataCtrlPlugin.handleModify(newDataInfo);
                    }
                }
            } catch (Exception e) { // 可能没有实现真正的插件 不处理
                logger.error("批量个性化业务处理异常...", e);
            }
        }
    }

    /**
     * 删除关联表中的对应关系数据
     * @param dataInfo 需要删除的数据
     * @param orgIds 需要删除的组织
     */
    private static void deleteBaseDataUseRange(DynamicObject dataInfo, List<Long> orgIds) {
        // Deletes one _U row per org for dataInfo's current pk in a single batch on the entity's
        // route. A failure is logged and rethrown, so callers do not go on as if it had worked.
        try {
            // 获取基础资料表名
            String baseDataTableName = dataInfo.getDataEntityType().getAlias();
            String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            // 构建使用组织表表名
            String useRangeTableName = baseDataTableName + "_U";
            // 拼接删除关联表中该组织使用该数据的数据的SQL
            String deleteUseRangeSql = "delete from " + useRangeTableName + " where fdataid = ? and fuseorgid = ?";
            Long dataId = (Long)dataInfo.getPkValue();
            List<Object[]> paramsList = new ArrayList<>(orgIds.size());
            for (Long orgId : orgIds) {
                paramsList.add(new Object[] {dataId, orgId});
            }
            DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
        }
        catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * 控制策略为1或3的数据处理管控表数据
     * 1. 向管控表添加数据
     * 2. 删除关联表中以往符合新的使用组织的数据
     * @param dataInfo 原数据
     * @param oldPk 原数据ID
     * @param newDataInfo 个性化后的新数据
     * @param ctrlViewId 管控组织的ID
     */
    private static void handleCuAssignExc(DynamicObject dataInfo, Long oldPk, DynamicObject newDataInfo,
        Long ctrlViewId) {
        // Works on the source's use org, read either from a loaded useorg object or from a raw
        // Long. Any other shape leaves 0.
        String masteridPropName =
            BaseDataServiceHelper.getMasterIdPropName(dataInfo.getDataEntityType().getName());
        // 组织
        Long useOrgId = 0L;
        if (dataInfo.get("useorg") instanceof DynamicObject ) {
            DynamicObject useorg = dataInfo.getDynamicObject("useorg"); // 组织
            useOrgId = (Long) useorg.getPkValue();
        } else if (dataInfo.get("useorg") instanceof Long){
            useOrgId = (Long) dataInfo.get("useorg");
        }
        // The use org's subordinates in the control view are narrowed by getCuOrgList. This
        // narrowed list bounds every org set used below.
        List<Long> useorgList = new ArrayList<>(Collections.singletonList(useOrgId));
        // 获取组织视图内当前组织的所有子组织
        List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewId, useorgList, false);
        // 修正：子组织需要属于控制组织关联的cu中数据
        subordinateOrgList = BaseDataCtrlAdapter.getCuOrgList(ctrlViewId, subordinateOrgList);

        // The source's use-range rows for all those subordinates are dropped first. Exclusions and
        // registrations are rebuilt afterwards.
        Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);
        // 删除关联表中下级组织使用该数据的数据
        deleteBaseDataUseRange(dataInfo, subordinateOrgList);

        // The sets start empty, so a failed query leaves nothing to copy or exclude.
        StringBuilder sb = new StringBuilder();
        // 只需要排除使用组织内的数据
        Set<Long> useorgIds = new HashSet<>(16);
        // fisassign为1
        Set<Long> assignOrgSet = new HashSet<>(10);
        // fisassign不为1
        Set<Long> shareOrgSet = new HashSet<>(10);

        try {
            String baseDataTableName = dataInfo.getDataEntityType().getAlias();
            String baseDataUseRegTableName = baseDataTableName + "UseReg";
            // 对应基础资料表
            sb.append("select fuseorgid,FIsAssign from ").append(baseDataUseRegTableName).append(" where fdataid = ")
                .append(oldPk);
            String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);

            // One query over the source's UseReg rows splits orgs by FIsAssign. "1" goes to the
            // assign set and any other value, null included, goes to the share set. The lambda
            // returns both sets as an array, and a query error is logged and leaves them empty.
            Set<Long>[] orgSets = DB.query(dbRoute, sb.toString(), null, rs -> {
                Set<Long> assignOrgSet1 = new HashSet<>(10);
                Set<Long> shareOrgSet1 = new HashSet<>(10);
                Set<Long>[] orgSets1 = new Set[] {assignOrgSet1, shareOrgSet1};
                while (rs.next()) {
                    if ("1".equals(rs.getString("FIsAssign"))) {
                        assignOrgSet1.add(rs.getLong("fuseorgid"));
                    }
                    else {
                        shareOrgSet1.add(rs.getLong("fuseorgid"));
                    }
                }
                return orgSets1;
            });
            assignOrgSet = orgSets[0];
            shareOrgSet = orgSets[1];
            useorgIds.addAll(assignOrgSet);
            useorgIds.addAll(shareOrgSet);
        }
        catch (Exception e) {
            logger.error(e);
        }

        // 只需要处理存在该数据的组织下
        List<Long> useOrgIdList = new ArrayList<>();
        // Only orgs that both registered the source and lie in the subordinate list are excluded.
        // Example: registrations in {11, 12, 20} with subordinates {11, 12} exclude 11 and 12.
        for (Long id : useorgIds) {
            if (subordinateOrgList.contains(id)) {
                useOrgIdList.add(id);
            }
        }
        // 排除表dataInfo
        saveBaseDataExc(dataInfo, oldPk, createOrgId, useOrgIdList);
        // shareOrgSet 转化为下级组织内的组织IDList
        List<Long> shareOrgIdList = new ArrayList<>(10);
        for (Long id : shareOrgSet) {
            if (subordinateOrgList.contains(id)) shareOrgIdList.add(id);
        }
        // assignOrgSet 转化为分配给newDataInfo组织IDList
        List<Long> assignOrgIdList = new ArrayList<>(10);
        for (Long id : assignOrgSet) {
            if (subordinateOrgList.contains(id)) assignOrgIdList.add(id);
        }

        // Registrations flagged as assigned in those orgs are copied over to the new data. The
        // copy also gets a use range in every subordinate org that registered the source.
        String ctrlStrategy = dataInfo.getString("ctrlstrategy");
        String entityId = dataInfo.getDataEntityType().getName();
        List<Long> dataIds = new ArrayList<>(1);
        dataIds.add((Long)newDataInfo.getPkValue());
        List<Long> masterIds = new ArrayList<>(1);
        masterIds.add(newDataInfo.getLong(masteridPropName));
        Long newCreateOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(newDataInfo);
        if (assignOrgIdList.size() > 0) {
            // 复制原数据的分配记录到新数据
            copyBaseDataUseReg(entityId, newCreateOrgId, oldPk, (Long)newDataInfo.getPkValue(), assignOrgIdList);
        }
        if (useOrgIdList.size() > 0) {
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityId, dataIds,
                useOrgIdList);
        }
        // 重新保存排除，之后需要排除的组织
        Set<Long> excludeOrgIds = getExcludeOrgIds(newDataInfo, subordinateOrgList, ctrlViewId);
        // Subordinate orgs that created their own row of the same master, together with what
        // getExcludeOrgIds expands them to, are excluded from the copy and lose its range rows.
        // The createOrgId passed here is the source's create org.
        saveBaseDataExc(newDataInfo, (Long)newDataInfo.getPkValue(), createOrgId, new ArrayList<>(excludeOrgIds));
        if (!CollectionUtils.isEmpty(excludeOrgIds)) {
            // 删除新数据在排除组织下的关联数据
            deleteBaseDataUseRange(newDataInfo, new ArrayList<>(excludeOrgIds));
        }

        // 非版本化时处理
        if (!BaseDataBusinessServiceUtils.isEnableVersion(entityId)) {
            // 修复重复的使用范围
            BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
            // When not versioned, duplicate ranges of the master are repaired across the
            // subordinates. For strategy "1" only, the source's UseReg and Exc rows in the
            // assigned and shared subordinate orgs are deleted.
            baseDataRepairService.repairDupUseRang(entityId, subordinateOrgList, masterIds);
            if ("1".equals(ctrlStrategy)) {
                // 删除原数据在这些组织下的使用登记及排除记录
                List<Long> dataIdList = new ArrayList<>(1);
                dataIdList.add((Long)dataInfo.getPkValue());

                Set<Long> useOrgSet = new HashSet<>();
                useOrgSet.addAll(shareOrgIdList);
                useOrgSet.addAll(assignOrgIdList);
                deleteBaseDataUseReg(entityId, dataIdList, createOrgId, useOrgSet);
            }
        }
    }

    /**
     * 复制原数据在指定使用组织下的使用登记记录到新数据
     *
     * @param entity 实体标识
     * @param createOrgId 创建组织
     * @param oldPk 原数据ID
     * @param newPk 新数据ID
     * @param useOrgIdList 使用组织列表
     */
    private static void copyBaseDataUseReg(String entity, Long createOrgId, Long oldPk, Long newPk,
        List<Long> useOrgIdList) {
        // Copies the source's UseReg rows for the given orgs with INSERT ... SELECT. The data id
        // and both create and admin org are replaced, while strategy, assign flag and assign org
        // are kept. An empty org list makes the substring call throw, which is why the caller
        // passes only non-empty lists.
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entity);
        // 获取服务对应数据中心
        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // 头表中对应的表名
        String baseDataTableName = dt.getAlias();
        String baseDataUseRegTableName = baseDataTableName + "UseReg";
        // 获取组织参数
        StringBuilder orgParamFormat = new StringBuilder();
        useOrgIdList.forEach(useOrgId -> {
            orgParamFormat.append("?,");
        });

        StringBuilder copySql = new StringBuilder();
        // 拼拷贝基础资料组织对象关联关系表的SQL
        copySql.append(" insert into ").append(baseDataUseRegTableName)
            .append("(FUSEORGID, FDATAID, FCREATEORGID,FADMINORGID,FCTRLSTRATEGY, FISASSIGN, FASSIGNORGID) ");
        copySql.append(
            " select FUSEORGID, ? FDATAID, ? FCREATEORGID, ? FADMINORGID,FCTRLSTRATEGY, FISASSIGN, FASSIGNORGID ");
        copySql.append(" from ").append(baseDataUseRegTableName).append(" where FDATAID = ? and FUSEORGID in(")
            .append(orgParamFormat.substring(0, orgParamFormat.length() - 1)).append("); ");
        // Parameters follow placeholder order: newPk, createOrgId twice, oldPk, then one per org.
        // For example, orgs [11, 12] give six values for "in(?,?)".
        List<Long> params = new ArrayList<>(useOrgIdList.size() + 2);
        params.add(newPk);
        params.add(createOrgId);
        params.add(createOrgId);
        params.add(oldPk);
        params.addAll(useOrgIdList);
        DB.execute(dbRoute, copySql.toString(), params.toArray(new Object[0]));
    }

    /**
     * 根据生成的新数据拿到需要排除的组织
     * @param newDataInfo 需要保存的数据
     * @param subordinateOrgList 组织集合
     * @param ctrlViewId 组织视图ID
     * @return 需要排除的组织
     */
    private static Set<Long> getExcludeOrgIds(DynamicObject newDataInfo, List<Long> subordinateOrgList,
        Long ctrlViewId) {
        // An empty subordinate list yields an empty set without running the query.
        Set<Long> excOrgIds = new HashSet<>(subordinateOrgList.size());
        if (CollectionUtils.isEmpty(subordinateOrgList)) {
            return excOrgIds;
        }
        // 拿到关联表中已分配上的数据
        String entity = newDataInfo.getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        String baseDataTableName = newDataInfo.getDataEntityType().getAlias();
        String useRegTableName = baseDataTableName + "UseReg";
        String dbRouteKey = newDataInfo.getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        // Joins UseReg to the entity table by data id. It keeps self-created registrations (create
        // org equals use org) of the same master whose create org is in the subordinate list.
        // Parameters are the master id followed by the org ids, in placeholder order.
        Long masterId = newDataInfo.getLong(masterIdPropName);
        StringBuilder excSql = new StringBuilder();
        // 查询同一主数据下创建组织即使用组织的记录
        excSql.append(" select u.fcreateorgid,u.fuseorgid from  ");
        excSql.append(useRegTableName).append(" u ");
        excSql.append("inner join ").append(baseDataTableName).append(" t ");
        excSql.append("on t.fid = u.fdataid ");
        excSql.append(" where t.").append(masterIdFieldName).append(" = ? ");
        excSql.append(" and u.fcreateorgid = u.fuseorgid ");
        excSql.append(" and u.fcreateorgid in( ");
        for (int i = 0; i < subordinateOrgList.size(); i++) {
            if (i > 0) {
                excSql.append(',');
            }
            excSql.append('?');
        }
        excSql.append(" ) ");
        List<Long> paramList = new ArrayList<>(subordinateOrgList.size() + 1);
        paramList.add(masterId);
        paramList.addAll(subordinateOrgList);

        try (DataSet ds = DB.queryDataSet(IndividualizeAdapter.class.getName(), dbRoute, excSql.toString(),
            paramList.toArray())) {
            for (Row row : ds) {
                Long createOrgId = row.getLong("fcreateorgid");
                if (null != createOrgId) {
                    excOrgIds.add(createOrgId);
                }
            }
        }

        // 需要查子孙加入排除
        if (!CollectionUtils.isEmpty(excOrgIds)) {
            // The orgs found are replaced by the list getAllSubordinateOrgs returns for them with
            // the third argument true, so the result is exactly that list.
            List<Long> useOrgList = new ArrayList<>(excOrgIds);
            List<Long> excSubordinateOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewId, useOrgList, true);
            excOrgIds.clear();
            excOrgIds.addAll(excSubordinateOrgIds);
        }
        return excOrgIds;
    }

    /**
     * 删除使用登记表及排除表中dataIds，使用组织为useOrgIds中的数据
     *
     * @param entity 实体标识
     * @param dataIds 数据ID
     * @param createOrgId 创建组织（未使用）
     * @param useOrgIds 使用组织
     */
    private static void deleteBaseDataUseReg(String entity, List<Long> dataIds, Long createOrgId, Set<Long> useOrgIds) {
        // Returns early when either input is empty, which also keeps the placeholder string from
        // being empty.
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)) {
            return;
        }
        Set<Long> useOrgSet = new HashSet<>(useOrgIds);
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entity);

        String baseDataTableName = dt.getAlias();
        String useRegTableName = baseDataTableName + "UseReg";
        String excTableName = baseDataTableName + "Exc";
        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        // 参数
        StringBuilder param = new StringBuilder();
        useOrgSet.forEach(useOrgId -> {
            param.append("?,");
        });

        // Parameter order matches the SQL: use orgs first for fuseorgid, then data ids for
        // fdataid. Orgs come from the same deduplicated set that produced the placeholders, so the
        // counts agree.
        List<Long> useRegSQLParams = new ArrayList<>(useOrgSet.size() + dataIds.size());
        useRegSQLParams.addAll(useOrgSet); // 使用组织
        useRegSQLParams.addAll(dataIds); // 数据ID

        // 先查询
        StringBuilder useRegQuery = new StringBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid from ");
        useRegQuery.append(useRegTableName);
        useRegQuery.append("  where fuseorgid in (");
        useRegQuery.append(param.substring(0, param.length() - 1));
        useRegQuery.append(")");
        useRegQuery.append("  and fdataid in(  ");
        for (int i = 0; i < dataIds.size(); i++) {
            if (i > 0) {
                useRegQuery.append(',');
            }
            useRegQuery.append('?');
        }
        useRegQuery.append(" ) ");

        // Existing UseReg rows are read first, and each (data, org) pair found is deleted from
        // both UseReg and Exc in two batches. Pairs absent from UseReg are not removed from Exc.
        List<Object[]> deleteParamsList = new ArrayList<>(useOrgSet.size());
        // 查询需要删除的数据
        try (DataSet ds = DB.queryDataSet(IndividualizeAdapter.class.getName(), dbRoute, useRegQuery.toString(),
            useRegSQLParams.toArray())) {
            for (Row row : ds) {
                Long dataId = row.getLong("fdataid");
                if (dataId == null) {
                    continue;
                }
                Long useOrgId = row.getLong("fuseorgid");

                deleteParamsList.add(new Object[] {dataId, useOrgId});
            }
            // 删
            if (!CollectionUtils.isEmpty(deleteParamsList)) {
                // delete useReg
                String deleteUseRegSql = "delete from " + useRegTableName + " where fdataid = ? and fuseorgid = ?;";
                DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
                // delete exc
                String deleteExcSql = "delete from " + excTableName + " where fdataid = ? and fuseorgid = ?;";
                DB.executeBatch(dbRoute, deleteExcSql, deleteParamsList);
            }
        }
    }

    /**
     * 保存管控表（排除表）的数据
     *
     * @param dataInfo 数据对象
     * @param dataPk 数据对象ID
     * @param createOrgId 创建组织ID
     * @param orgList 组织清单
     */
    public static void saveBaseDataExc(DynamicObject dataInfo, Long dataPk, Long createOrgId, List<Long> orgList) {
        // Delegates with the pk read from dataInfo. The dataPk argument is not passed on, so the
        // exclusion is keyed by dataInfo's current pk.
        String entityId = dataInfo.getDataEntityType().getName();
        List<Long> dataIds = new ArrayList<>(1);
        dataIds.add((Long)dataInfo.getPkValue());
        saveBaseDataExc(entityId, dataIds, createOrgId, orgList);
    }

    /**
     * 保存数据到排除表中
     * @param entity 实体标识
     * @param dataIds 需要保存的dataId清单
     * @param createOrgId 创建组织ID
     * @param orgIds 组织清单
     */
    public static void saveBaseDataExc(String entity, List<Long> dataIds, Long createOrgId, List<Long> orgIds) {
        // An empty data or org list makes this a no-op. Duplicate org ids collapse through the
        // set.
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        Set<Long> useOrgSet = new HashSet<>(orgIds);
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entity);
        String baseDataTableName = dt.getAlias();
        String baseDataExcTableName = baseDataTableName + "Exc";
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());

        StringBuilder excQuery = new StringBuilder();
        StringBuilder param = new StringBuilder();
        useOrgSet.forEach(useOrgId -> {
            param.append("?,");
        });

        // Loads every existing exclusion of these orgs, for any data id and not only those passed,
        // into a map from org to data ids. Rows with a null data id are ignored.
        excQuery.append(" select fdataid,fuseorgid from ");
        excQuery.append(baseDataExcTableName);
        excQuery.append("  where fuseorgid in (");
        excQuery.append(param.substring(0, param.length() - 1));
        excQuery.append(")");

        Map<Long, List<Long>> allExc = new HashMap<>(useOrgSet.size());

        try (DataSet ds = DB.queryDataSet(IndividualizeAdapter.class.getName(), dbRoute, excQuery.toString(),
            useOrgSet.toArray())) {
            for (Row row : ds) {
                if (row.getLong("fdataid") == null) {
                    continue;
                }
                Long useOrgId = row.getLong("fuseorgid");
                List<Long> tempDataIds = allExc.get(useOrgId);
                if (null == tempDataIds) {
                    tempDataIds = new ArrayList<>(16);
                }
                Long dataId = row.getLong("fdataid");
                tempDataIds.add(dataId);
                allExc.put(useOrgId, tempDataIds);
            }
        }

        // 构建插入语句
        String insertSql =
            "insert into " + baseDataExcTableName + "(fuseorgid, FDataID, FCreateOrgID, FNEWDATAID) values(?, ?, ?, ?)";
        // Inserts run in a required transaction. On failure the error is logged, the transaction
        // marked for rollback and the error rethrown, and the handle is closed in every case.
        TXHandle h = TX.beginRequired();
        try {
            List<Object[]> paramsList = new ArrayList<>(useOrgSet.size());
            Set<Long> savedDataIds = new HashSet<>(dataIds.size());
            Set<Long> needSaveDataIds = new HashSet<>(dataIds.size());
            // For each org, inserts only data ids that have no exclusion there yet, with
            // FNEWDATAID 0. Example: dataIds [100, 101], with org 11 already excluding 100, gives
            // one row (11, 101, createOrgId, 0). The scratch sets are cleared for each org.
            for (Long useOrgId : useOrgSet) {
                List<Long> tempDataIds = allExc.get(useOrgId);
                // 只添加排除表里没有的数据，之后直接保存
                if (!CollectionUtils.isEmpty(tempDataIds)) {
                    savedDataIds.addAll(tempDataIds);
                }
                needSaveDataIds.addAll(dataIds);
                needSaveDataIds.removeAll(savedDataIds);// 减法
                for (Long dataId : needSaveDataIds) {
                    Object[] params = new Object[] {useOrgId, dataId, createOrgId, 0L};
                    paramsList.add(params);
                }
                savedDataIds.clear();
                needSaveDataIds.clear();
            }
            if (!paramsList.isEmpty()) {
                DB.executeBatch(dbRoute, insertSql, paramsList);
            }
        }
        catch (Exception e) {
            logger.error("批量保存基础数据个性化排除表失败...", e);
            h.markRollback();
            throw e;
        }
        finally {
            h.close();
        }
    }
    // endregion

    /**
     * 查询“历史来源==本组织”且“不存在于排除表”的数据。
     *
     * @param entity 实体标识
     * @param useOrgIds 使用组织
     * @return list<useOrgId, dataId, createOrgId>
     */
    public static List<Object[]> getUnInsertExcHistory(String entity, List<Long> useOrgIds) {
        // Finds assigned registrations (fisassign '1') whose use org created a row of the same
        // master, but which have no exclusion for that org and data. Each result is [useOrgId,
        // dataId, createOrgId].
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        String baseDataTableName = dt.getAlias();
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        String useRegTableName = baseDataTableName + "UseReg";
        String excTableName = baseDataTableName + "Exc";

        Object[] paramList = new Object[] {};
        StringBuilder sql = new StringBuilder();
        sql.append("select ur.fuseorgid fuseorgid, ur.fdataid fdataid, ur.fcreateorgid fcreateorgid from ");
        sql.append(useRegTableName).append(" ur ");
        sql.append("inner join ").append(baseDataTableName).append(" t");
        sql.append(" on t.").append(masterIdFieldName).append(" = ur.fmasterid and t.fcreateorgid = ur.fuseorgid ");
        sql.append("where ");
        // Org ids are written directly into the SQL. An empty list omits the org filter, so every
        // org is scanned.
        if (useOrgIds.size() > 0) {
            sql.append("ur.fuseorgid in(");
            for (int i = 0; i < useOrgIds.size(); i++) {
                sql.append(useOrgIds.get(i));
                if (i < useOrgIds.size() - 1) {// 保证最后一个不加,
                    sql.append(",");
                }
            }
            sql.append(") and");
        }

        sql.append(" ur.fisassign = '1' and not exists ");
        sql.append("(select fdataid,fcreateorgid,fuseorgid from ");
        sql.append(excTableName).append(" exc ");
        sql.append("where exc.fuseorgid = ur.fuseorgid and exc.fdataid = ur.fdataid);");
        // Columns are read by position in select order, so the array order is use org, data id,
        // create org.
        return DB.query(dbRoute, sql.toString(), paramList, rs -> {
            List<Object[]> resultList = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                resultList.add(new Object[] {rs.getLong(1), rs.getLong(2), rs.getLong(3)});
            }
            return resultList;
        });
    }

    /**
     * 修复排除表数据
     *
     * @param entity
     *            实体
     * @param orgIds
     *            使用组织
     */
    public static void fixExcTable(String entity, List<Long> orgIds) {
        // Entities for which isNoneCustomEntity returns true are skipped entirely.
        if (BaseDataServiceHelper.isNoneCustomEntity(entity)) { // 非基础资料跳过
            return;
        }
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        String tableName = dt.getAlias();
        String regTableName = tableName + "UseReg";
        String excTableName = tableName + "Exc";// 排除表
        String rangeTableName = tableName + "_U";
        try {
            // First backfills master ids from the data table into UseReg rows that hold 0, so the
            // join in getUnInsertExcHistory can match them. A failure here is logged and the
            // repair continues.
            SqlBuilder builder = new SqlBuilder();
            builder.append("update ").append(regTableName)
                    .append(" r set ").append(masterIdFieldName)
                    .append(" = (select d.").append(masterIdFieldName)
                    .append(" from ").append(tableName)
                    .append(" d where d.fid = r.fdataid) where ")
                    .append(masterIdFieldName).append(" = 0");
            DB.execute(dbRoute, builder);
        } catch (Exception e) {
            logger.error(e);
        }
        // sql 修复的为“历史来源==本组织”但是在历史排除表里不存在的问题

        List<Object[]> fixHistoryExcList = getUnInsertExcHistory(entity, orgIds);
        // Found rows are inserted as exclusions in the query's column order. The matching _U rows
        // are then deleted with dataId and useOrgId swapped to match the delete placeholders.
        if (fixHistoryExcList.size() > 0) {
            String insertExcSQL =
                    "insert into " + excTableName + "(fuseorgid, fdataid, fcreateorgid) values (?,?,?)";
            DB.executeBatch(dbRoute, insertExcSQL, fixHistoryExcList);

            // 排除历史数据后删除对象与组织关联关系的使用权
            StringBuilder deleteUseRangeSql = new StringBuilder();
            deleteUseRangeSql.append("delete from ").append(rangeTableName);
            deleteUseRangeSql.append(" where FDataID = ? and fuseorgid = ? ");
            List<Object[]> params = new ArrayList<>(fixHistoryExcList.size());
            for (Object[] objArr : fixHistoryExcList) {
                Object useOrgId = objArr[0];
                Object dataId = objArr[1];
                params.add(new Object[] {dataId, useOrgId});
            }
            try (TXHandle h = TX.required()) {
                DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), params);
            }
        }
    }

    /**
     * 保存个性化的历史数据
     * @param dataInfo 数据信息
     * @return 保存成功失败
     */
    public static boolean saveHistoryInfo(DynamicObject dataInfo) {
        // 实体类型
        String entityType = dataInfo.getDataEntityType().getName();
        // 是否版本化
        boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entityType);
        // Non-versioned entities return true at once with nothing saved. Otherwise the steps
        // follow individualize, without the org checks or the exclusion handling.
        if (!enableVersion) {
            // 如果不是版本化的话，不走该逻辑
            return true;
        }
        // 复制的数据，用于保存为新数据
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // Unlike individualize, nothing checks that the create and use orgs differ, so a versioned
        // entity always gets a new copy here.
        DynamicObject newDataInfo = (DynamicObject)cloneUtils.clone(dataInfo);
        boolean isNewModel = BaseDataCommonService.isNewModel(entityType);
        // 填充个性化mastid和pk相关信息
        if (isNewModel) {
            new BaseDataCustomService(entityType).setIndexAndSourceId(newDataInfo, (Long)dataInfo.getPkValue());
        }
        else {
            try {
                // 旧模型不支持这些字段 这里会出现异常
                newDataInfo.set("bitindex", null); // 清空位图
                newDataInfo.set("sourcedata", null);
                newDataInfo.set("srcindex", null);
            }
            catch (Exception e) {
                // 旧模型不支持这些字段时忽略
            }
        }
        // 使用组织ID
        final Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, "useorg");
        // 拷贝一份数据为新创建对象
        Object oldPk = dataInfo.getPkValue();
        newDataInfo.set("id", null);
        newDataInfo.set("createorg", useOrgId);
        newDataInfo.set("createorg_id", useOrgId);
        newDataInfo.set("org_id", useOrgId);
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityType);
        newDataInfo.set(masterIdPropName, dataInfo.get(masterIdPropName));
        List<DynamicObject[]> dataList = new ArrayList<>(1);
        DynamicObject[] individualizeData = {dataInfo, newDataInfo};
        dataList.add(individualizeData);
        // 个性化补充处理（拷贝组织参数的动态属性）
        new BaseDataSupplementService().individualizeSupplement(entityType, dataList);
        String ctrlStrategy = dataInfo.getString("ctrlstrategy");
        // The copy's strategy is never rewritten here. As in individualize, the _r3 insert runs in
        // its own transaction and a failure only logs the message.
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] {newDataInfo});
        if (saveObjs != null && saveObjs.length > 0) {
            String baseDataTableName = dataInfo.getDataEntityType().getAlias();
            String r3TableName = baseDataTableName + "_r3";

            DBRoute dbRoute = DBRoute.of(dataInfo.getDataEntityType().getDBRouteKey());

            DynamicObject saveObj = (DynamicObject)saveObjs[0];
            String insertSql =
                    "insert into " + r3TableName + "(fid,frefstatus) values(" + saveObj.getPkValue() + ",'1')";

            try (
               TXHandle h = TX.requiresNew()) {
                try {
                    DB.execute(dbRoute, insertSql, null);
                }
                catch (Exception e1) {
                    logger.error(e1.getMessage());
                    h.markRollback();
                }
            }
        }
        // 后面与个性化处理逻辑相似
        Long newPk = (Long)newDataInfo.getPkValue();
        boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entityType);
        // New-model entities delegate to the custom service's saveHistoryInfo and correct non-leaf
        // hierarchy through the extension with the old-to-new map, then return. Failures are
        // rethrown as a business exception.
        if (isNewModel) {
            try {
                // 处理基础资料个性化逻辑
                new BaseDataCustomService(entityType).saveHistoryInfo(useOrgId, newDataInfo);
                // 非末级时校正树形层级
                if (isAssignUnDetail && !newDataInfo.getBoolean("isleaf")) {
                    IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityType);
                    ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                        Collections.singletonMap((Long)oldPk, newPk));
                }
                dataInfo.set("id", newPk);
                return true;
            }
            catch (Exception e) {
                logger.error("更新位图信息异常", e);
                throw new KDBizException(
                    ResManager.loadKDString("更新位图信息异常。", "IndividualizeAdapter_7", "bos-mservice-bd"));
            }
        }

        // 将新的数据记录到使用登记表中
        List<Long> dataIds = new ArrayList<>(Collections.singletonList((Long)newDataInfo.getPkValue()));
        // Old model: registers the copy and its range for the use org. No exclusion is added for
        // the source.
        List<Long> useOrgSet = new ArrayList<>(Collections.singletonList(useOrgId));
        BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityType, dataIds, useOrgId, useOrgId, useOrgSet, ctrlStrategy,
                false);
        // 1. 将新创建的数据与新的使用组织进行关联，添加对象关联关系。
        BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityType, dataIds, useOrgSet);
        // 查询控制策略表中控制组织视图的数据
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(dataInfo.getDataEntityType().getName());
        // Without a control view the method returns false after the copy is already saved and
        // registered.
        if (null == ctrlView) {
            return false;
        }
        // 控制策略为2或4
        boolean freeStrategy = "2".equals(ctrlStrategy) || "4".equals(ctrlStrategy);
        // 控制策略为1或3
        boolean stepStrategy = "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
        // For strategies "1" to "4", a non-leaf copy is corrected through the extension with the
        // old-to-new map, because only versioned entities reach this point.
        if (freeStrategy || stepStrategy) {
            // 非末级时校正树形层级
            if (isAssignUnDetail && !newDataInfo.getBoolean("isleaf")) {
                IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityType);
                ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                    Collections.singletonMap((Long)oldPk, newPk));
            }
        }
        // 控制策略为6：新数据关联使用组织的所有下级组织
        else if ("6".equals(ctrlStrategy)) {
            // Strategy "6" gives the copy a use range across all subordinates of the use org in
            // the control view.
            List<Long> orgIds = new ArrayList<>(Collections.singletonList(useOrgId));
            List<Long> allSubordinateOrgList =
                OrgUnitServiceHelper.getAllSubordinateOrgs((Long)ctrlView.getPkValue(), orgIds, false);
            if (allSubordinateOrgList != null && allSubordinateOrgList.size() > 0) {
                BaseDataOrgRelationAdapter.saveBaseDataUseRange(new DynamicObject[] {newDataInfo},
                    new ArrayList<>(allSubordinateOrgList));
            }
        }
        dataInfo.set("id", newPk);
        return true;
    }

    /**
     * 强制同步分录数据到个性化数据上
     * @param entity 实体标识
     * @param pks 原数据ID
     * @param orgIds 组织IDs
     * @param allowExtraLines 是否允许多出行
     */
    public static void forceSynEntryToCustom(String entity, Set<Long> pks, Set<Long> orgIds, boolean allowExtraLines) {
        // Validation runs before paging and throws business exceptions directly. The context it
        // builds, including the per-create-org rule cache, is shared across all pages.
        SynContext context = forceSynEntryValidate(entity, pks, orgIds, allowExtraLines);
        try {
            int size = pks.size();
            int pageSize = 200;
            // Pages hold 200 ids: 450 ids give totalPage 3 with ranges [0,200), [200,400) and
            // [400,450). Any exception from a page is logged and rethrown as one business
            // exception.
            int totalPage = size % pageSize > 0 ? (size / pageSize) + 1 : size / pageSize;
            List<Long> ids = new ArrayList<>(pks);
            for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
                int fromIndex = (pageNo - 1) * pageSize;
                int toIndex = Math.min(pageNo * pageSize, size);
                List<Long> dataIds = new ArrayList<>(ids.subList(fromIndex, toIndex));
                forceSynEntryToCustom(dataIds, orgIds, context);
            }
        } catch (Exception e) {
            logger.error(String.format("基础资料%s执行强制同步分录数据到个性化数据上失败...", entity), e);
            throw new KDBizException(ResManager.getKDString("IndividualizeAdapter_14", "bos-mservice-bd"));
        }
    }

    /**
     * For one page: loads the master records among the ids, loads their copies created by the
     * given orgs grouped by master id, syncs the entries each master's rule selects, and saves
     * only the copies that changed, after every sync extension has seen them.
     */
    private static void forceSynEntryToCustom(List<Long> dataIds, Set<Long> orgIds, SynContext context) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(context.entity);
        // 获取主mid
        String midPropName = BaseDataServiceHelper.getMasterIdPropName(context.entity);
        Map<Object, DynamicObject> dataMap = queryOriginalData(dataIds, dt, midPropName);
        if (dataMap.isEmpty()) {
            return;
        }
        Map<Long, List<DynamicObject>> customMap =queryCustomData(context, midPropName, dt, dataMap.keySet(), orgIds);
        if (customMap.isEmpty()) {
            return;
        }
        List<DynamicObject> syncDataList = new ArrayList<>(10);

        for (Map.Entry<Long, List<DynamicObject>> entry : customMap.entrySet()) {
            DynamicObject src = dataMap.get(entry.getKey());
            // The rule is looked up by the master's create org and cached in the context. An empty
            // set means no entry of this master is synced.
            Set<String> entryProps = getRule(context, src, dt);
            if (entryProps.isEmpty()) {
                continue;
            }
            entry.getValue().forEach(custom -> {
                // Each copy gets its own CurrContext, so the change flag reflects only that copy.
                CurrContext currContext = new CurrContext(src, custom, context);
                eachSyn(src, custom, currContext, entryProps, dt);
                if (currContext.isPropChanged.get()) {
                    syncDataList.add(custom);
                }
            });
        }

        if (!syncDataList.isEmpty()) {
            // 同步扩展服务
            List<IBaseDataSynExtService> services = BaseDataBusinessServiceUtils.getExtService(
                    context.entity, IBaseDataSynExtService.class);
            services.forEach(ext -> {
                try (EntityTraceSpan span = EntityTracer.create(
                        "IndividualizeAdapter", "forceSynEntryToCustom")) {
                    if (span.isRealtime()) {
                        span.addLocaleTag("entity", context.entity);
                        span.addLocaleTag("IBaseDataSynExtService", ext.getClass());
                    }
                    // Extensions receive all masters loaded for the page, not only those whose
                    // copies changed.
                    ext.beforeSaveIndividualizeData(dataMap.values().toArray(new DynamicObject[0]), syncDataList);
                }
            });
            SaveServiceHelper.save(syncDataList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Walks dt's collection properties and handles those named in entryProps. It recurses into
     * matched row pairs with the row's own type, so nested entries follow the same rules.
     */
    private static void eachSyn(DynamicObject src, DynamicObject custom, CurrContext currContext,
                                Set<String> entryProps, IDataEntityType dt) {
        SynContext context = currContext.context;
        for (ICollectionProperty entryProp : dt.getProperties().getCollectionProperties(true)) {
            String propName = entryProp.getName();
            if (!entryProps.contains(propName)) {
                continue;
            }

            String entryUniqueKey = context.entry2UniqueMap.get(propName);
            // Without a unique field for this entry, or with the entry rule disabled, the copy's
            // whole collection is replaced through synEntryProperties.
            if (null == entryUniqueKey || !context.enableEntryRule) {
                // 未配置分录唯一字段或未启用分录规则时整体同步分录
                synEntryProperties(entryProp, src, custom, currContext);
                continue;
            }

            DynamicObjectCollection entries = new DynamicObjectCollection();
            Map<Object, DynamicObject> entryMap = new HashMap<>(16);
            if (entryProp.getValue(src) instanceof DynamicObjectCollection) {
                entries = (DynamicObjectCollection) entryProp.getValue(src);
                // Master rows are indexed by unique value only when that value is non-blank,
                // non-zero and equal to the row's own pk.
                entries.forEach(c -> {
                    Object unique = c.get(entryUniqueKey);
                    if (StringUtils.isNotBlank(unique)
                            && !Objects.equals(unique, 0L) && Objects.equals(unique, c.getPkValue())) {
                        entryMap.put(unique, c);
                    }
                });
            }

            Map<Object, DynamicObject> customEntries = new HashMap<>(16);
            if (entryProp.getValue(custom) instanceof DynamicObjectCollection) {
                DynamicObjectCollection os = (DynamicObjectCollection) entryProp.getValue(custom);
                Iterator<DynamicObject> iterator = os.iterator();
                while (iterator.hasNext()) {
                    DynamicObject c = iterator.next();
                    // A copy row whose unique value is set and differs from its pk is taken as
                    // derived from a master row. If that master row is gone, the copy row is
                    // removed unless extra lines are allowed. Matched rows are kept for recursion,
                    // and rows whose unique equals their own pk are left untouched.
                    Object unique = c.get(entryUniqueKey);
                    boolean isIndividualizeEntry = StringUtils.isNotBlank(unique)
                            && !Objects.equals(unique, 0L) && !Objects.equals(c.getPkValue(), unique);
                    DynamicObject o = entryMap.remove(unique);
                    if (null == o && isIndividualizeEntry) {
                        if (!context.allowExtraLines) {
                            // 不允许多出行时删除个性化数据多出的分录行
                            iterator.remove();
                            currContext.isPropChanged.set(true);
                        }
                        continue;
                    }
                    if (null != o) {
                        // 原数据中存在对应行
                        customEntries.put(unique, c);
                    }
                }

                // 补充原数据中新增的分录行
                if (!entryMap.isEmpty()) {
                    // Master rows still in entryMap have no counterpart in the copy and are cloned
                    // in. A clone is added only if controlPropSetting succeeds, and adding it
                    // marks the copy changed.
                    cloneAddedEntries(entryProp, entryUniqueKey, os, entryMap.values(), (s, c) -> {
                        boolean pass = controlPropSetting(c, s, entryProp, currContext);
                        if (pass) {
                            currContext.isPropChanged.set(true);
                        }
                        return pass;
                    });
                }
            }

            // Recursion visits only master rows that have a matched copy row, so rows added by
            // cloning above are not revisited.
            for (DynamicObject entry : entries) {
                DynamicObject customEntry = customEntries.get(entry.get(entryUniqueKey));
                if (null != customEntry) {
                    eachSyn(entry, customEntry, currContext, entryProps, entry.getDataEntityType());
                }
            }
        }
    }

    /**
     * 复制新增的分录行到个性化数据分录中，树形分录重新生成主键并修正父ID
     *
     * @param entryProp
     *            分录
     * @param entryUniqueKey
     *            分录唯一字段
     * @param os
     *            原始个性化数据
     * @param adds
     *            新增的数据
     * @param callback
     *            复制行的处理，返回是否添加该行
     */
    public static void cloneAddedEntries(ICollectionProperty entryProp, String entryUniqueKey,
        DynamicObjectCollection os, Collection<DynamicObject> adds, BiPredicate<DynamicObject, DynamicObject> callback) {
        // 没有补充数据 退出
        if (CollectionUtils.isEmpty(adds)) {
            return;
        }

        // When this entry is a tree entry, each clone gets a fresh pk and parent ids are
        // re-pointed through an old-to-new map. For a normal entry, tree sub-entries of the
        // accepted rows are handled after all rows are added.
        IDataEntityType itemType = entryProp.getItemType();
        boolean isCurrLayerTree = entryProp instanceof ITreeEntryProp;
        // A TreeSubEntryProp layer does not look for further tree sub-entries below itself.
        Set<String> treeSubEntryProps =entryProp instanceof TreeSubEntryProp ? Collections.emptySet()
                :getTreeSubEntryProps(itemType);

        CloneUtils cloneUtils = new CloneUtils(true, true);
        // Seeding from existing copy rows lets a new child find a parent already in the copy. For
        // example, copy row pk 900 with unique 500 maps 500 to 900, so a new row whose parent is
        // 500 gets parent 900.
        Map<Object, Object> treeOldToNewPkMap = buildOldToNewPkMap(os, entryUniqueKey, isCurrLayerTree);
        List<DynamicObject[]> pendingPairs = new ArrayList<>(adds.size());
        // All new pks are assigned before any parent id is changed, so a parent added in the same
        // call resolves whatever the row order.
        for (DynamicObject src : adds) {
            DynamicObject clone = (DynamicObject) cloneUtils.clone(src);
            if (isCurrLayerTree) {
                assignNewPk(itemType, clone, src.getPkValue(), treeOldToNewPkMap);
            }
            pendingPairs.add(new DynamicObject[]{src, clone});
        }

        List<DynamicObject[]> rowPairs = treeSubEntryProps.isEmpty() ? null : new ArrayList<>(pendingPairs.size());
        for (DynamicObject[] pair : pendingPairs) {
            DynamicObject clone = pair[1];
            // Parent ids are re-pointed even for rejected clones, but only accepted pairs are kept
            // for sub-entry handling.
            if (callback.test(pair[0], clone)) {
                os.add(clone);
                if (rowPairs != null) {
                    rowPairs.add(pair);
                }
            }
            if (isCurrLayerTree) {
                fixTreeEntryPid(itemType, clone, treeOldToNewPkMap);
            }
        }
        if (!treeSubEntryProps.isEmpty() && !CollectionUtils.isEmpty(rowPairs)) {
            // 树形子分录统一处理主键与父ID
            if (entryProp instanceof EntryProp) {
                fixTreeSubEntryPid(rowPairs, itemType, treeSubEntryProps);
            }
        }
    }

    /**
     * Skips non-tree item types and pk types other than String or long, leaving the cloned pk. The
     * old pk is recorded only when a new one was generated.
     */
    private static void assignNewPk(IDataEntityType itemType, DynamicObject clone, Object opk,
        Map<Object, Object> oldToNewPkMap) {
        // 树形分录处理
        if (!(itemType instanceof ITreeEntryType)) {
            return;
        }
        ISimpleProperty pkProp = itemType.getPrimaryKey();
        Object newPk = getNewPk(pkProp);
        if (null == newPk || null == opk) {
            return;
        }
        clone.set(pkProp.getName(), newPk);
        oldToNewPkMap.put(opk, newPk);
    }

    /**
     * Leaves the parent id alone when it is blank, 0 or unmapped, so parents outside the mapped
     * set keep their original value.
     */
    private static void fixTreeEntryPid(IDataEntityType itemType, DynamicObject clone,
        Map<Object, Object> oldToNewPkMap) {
        // 树形分录处理
        if (!(itemType instanceof ITreeEntryType)) {
            return;
        }
        if (oldToNewPkMap.isEmpty()) {
            return;
        }
        ITreeEntryType type = (ITreeEntryType) itemType;
        IDataEntityProperty pidProp = type.getPidProperty();
        if (null == pidProp) {
            return;
        }
        Object pid = clone.get(pidProp.getName());
        if (null == pid || Objects.equals(0L, pid) || StringUtils.isBlank(pid)) {
            return;
        }
        Object newPid = oldToNewPkMap.get(pid);
        if (null != newPid) {
            clone.set(pidProp.getName(), newPid);
        }
    }

    /**
     * Maps each copy row's unique value to its pk, skipping rows whose unique is blank, 0 or equal
     * to their own pk. Returns an empty map for non-tree layers.
     */
    private static Map<Object, Object> buildOldToNewPkMap(DynamicObjectCollection customOs, String entryUniqueKey,
        boolean isCurrLayerTree) {
        Map<Object, Object> oldToNewPkMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(customOs) || !isCurrLayerTree) {
            return oldToNewPkMap;
        }

        for (DynamicObject customRow : customOs) {
            Object unique = customRow.get(entryUniqueKey);
            Object pk = customRow.getPkValue();
            if (Objects.equals(unique, 0L) || Objects.equals(unique, pk) || StringUtils.isBlank(unique)) {
                continue;
            }
            oldToNewPkMap.put(unique, pk);
        }
        return oldToNewPkMap;
    }

    /**
     * Re-points controlled base-data fields of a cloned row to the record visible in the copy's
     * org. For each field it resolves the referenced master id, queries that entity in the org by
     * master id and takes the first hit. It returns false only on an exception, which rejects the
     * row.
     */
    private static boolean controlPropSetting(DynamicObject clone, DynamicObject src, IDataEntityProperty entryProp,
        CurrContext currContext) {
        SynContext context = currContext.context;
        try (EntityTraceSpan span = EntityTracer.create("IndividualizeAdapter", "controlPropSetting")) {
            if (span.isRealtime()) {
                span.addLocaleTag("clone", clone);
                span.addLocaleTag("src", src);
                span.addLocaleTag("curr", currContext.curr);
                span.addLocaleTag("controlledPropMap", context.controlledPropMap);
            }

            String name = entryProp.getName();
            // The controlled-field map is keyed by entry name. When it has no controlled fields,
            // only nested entries are processed.
            Map<String, String> controlPropMap = context.controlledPropMap.get(name);
            if (kd.bos.orm.util.CollectionUtils.isEmpty(controlPropMap)) {
                // 无受控基础资料
                subEntryControlPropSetting(clone, src, currContext);
                if (span.isRealtime()) {
                    span.addLocaleTag("clone.after", clone);
                    span.addLocaleTag("curr.after", currContext.curr);
                }
                return true;
            }
            // 处理受控基础资料设置（控制过滤）
            DataEntityPropertyCollection properties = src.getDataEntityType().getProperties();
            for (Map.Entry<String, String> entry : controlPropMap.entrySet()) {
                String controlProp = entry.getKey();
                IDataEntityProperty property = properties.get(controlProp);
                if (!(property instanceof BasedataProp)) {
                    continue;
                }
                String refEntity = ((BasedataProp) property).getBaseEntityId();
                if (StringUtils.isBlank(refEntity)) {
                    continue;
                }
                String useOrgProp = entry.getValue();
                // A 0 org from getUseOrgPk means the field is not re-pointed.
                Long useOrgPk = getUseOrgPk(clone, src, entryProp, currContext, useOrgProp);
                if (Objects.equals(useOrgPk, 0L)) {
                    continue;
                }
                String mIdProp = BaseDataServiceHelper.getMasterIdPropName(refEntity);
                // The master id is resolved from an object, a Long or a String id. A missing or 0
                // value skips the field.
                DynamicObject controlValue = getDynamicObjectValue(src.get(controlProp), refEntity, mIdProp);
                if (null == controlValue) {
                    continue;
                }
                Long mstId = AbstractBaseDataService.getLongPropertyFromDynamicObject(controlValue, mIdProp);
                if (Objects.equals(mstId, 0L)) {
                    continue;
                }
                QFilter filter = new QFilter(mIdProp, "=", mstId);
                Map<Object, DynamicObject> reValues =
                        BaseDataServiceHelper.queryBaseDataFromCache(refEntity, useOrgPk, filter, "id");
                // When the org has no matching record, the field keeps the value copied from the
                // master.
                if (null != reValues && !reValues.isEmpty()) {
                    clone.set(controlProp, reValues.values().iterator().next());
                }
            }
            subEntryControlPropSetting(clone, src, currContext);
            if (span.isRealtime()) {
                span.addLocaleTag("clone.after", clone);
                span.addLocaleTag("curr.after", currContext.curr);
            }
            return true;
        } catch (Exception e) {
            logger.error("受控基础资料属性设置发生异常...", e);
            return false;
        }
    }

    /**
     * Applies the same control to nested rows, pairing clone rows with source rows by unique
     * field. Only EntryProp collections that have a unique field, with the entry rule enabled, are
     * visited.
     */
    private static void subEntryControlPropSetting(DynamicObject clone, DynamicObject src, CurrContext currContext) {
        SynContext context = currContext.context;
        IDataEntityType dt = src.getDataEntityType();
        for (ICollectionProperty entryProp : dt.getProperties().getCollectionProperties(true)) {
            String name = entryProp.getName();
            String entryUniqueKey = context.entry2UniqueMap.get(name);
            if (!(entryProp instanceof EntryProp) || StringUtils.isBlank(entryUniqueKey) || !context.enableEntryRule) {
                continue;
            }
            Map<Object, DynamicObject> srcMap = new HashMap<>(16);
            src.getDynamicObjectCollection(name)
                    .forEach(e -> srcMap.put(e.get(entryUniqueKey), e));
            DynamicObjectCollection entries = clone.getDynamicObjectCollection(name);
            for (DynamicObject entry : entries) {
                DynamicObject o = srcMap.get(entry.get(entryUniqueKey));
                if (null != o) {
                    controlPropSetting(entry, o, entryProp, currContext);
                }
            }
        }
    }

    /**
     * A reference object that already has the master-id property is returned as is; otherwise it
     * is queried again by id, selecting only that property. A String that does not parse as a long
     * makes Long.valueOf throw, and controlPropSetting catches that.
     */
    private static DynamicObject getDynamicObjectValue(Object value, String entity, String mIdProp) {
        if (value instanceof DynamicObject) {
            DynamicObject v = (DynamicObject) value;
            if (!existProp(v, mIdProp)) {
                v = QueryServiceHelper.queryOne(entity, mIdProp, new QFilter[]{
                        new QFilter("id", "=", v.getPkValue())
                });
            }
            return v;
        }
        if (value instanceof Long) {
            if (Objects.equals(value, 0L)) {
                return null;
            }
            return QueryServiceHelper.queryOne(entity, mIdProp, new QFilter[]{
                    new QFilter("id", "=", value)
            });
        }

        if (value instanceof String) {
            Long pk = Long.valueOf(value.toString());
            return QueryServiceHelper.queryOne(entity, mIdProp, new QFilter[]{
                    new QFilter("id", "=", pk)
            });
        }
        return null;
    }

    /**
     * Chooses the org in which a controlled field is resolved, with 0 meaning none. If the row has
     * its own org field, the result is 0. If the copy header has the field, the copy's org is used
     * unless it equals the master's: master 10 and copy 20 give 20, both 10 give 0.
     */
    private static Long getUseOrgPk(
            DynamicObject clone, DynamicObject src, IDataEntityProperty prop, CurrContext currContext,
            String useOrgProp) {
        if (existProp(clone, useOrgProp)) {
            return 0L;
        }
        if (existProp(currContext.curr, useOrgProp)) {
            Long orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(currContext.curr, useOrgProp);
            Long mainOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(currContext.main, useOrgProp);
            return Objects.equals(mainOrgId, orgId) ? Long.valueOf(0L) : orgId;
        }
        // For sub-entries, the source parent row's unique value locates the copy's matching parent
        // row. That row's org is used when it differs from the source parent's org.
        if (prop instanceof SubEntryProp) {
            Object parent = clone.getParent();
            if (parent instanceof DynamicObject && existProp((DynamicObject) parent, useOrgProp)) {
                return 0L;
            }

            parent = src.getParent();
            // 分录递归
            IDataEntityType entityType = prop.getParent();
            String entryName = entityType.getName();
            String entryUniqueKey = currContext.context.entry2UniqueMap.get(entryName);

            if (!(parent instanceof DynamicObject) || !(entityType instanceof EntryType) ||
                    StringUtils.isBlank(entryUniqueKey)) {
                return 0L;
            }

            DynamicObject p = (DynamicObject) parent;
            Object unique = p.get(entryUniqueKey);
            if (Objects.equals(unique, 0L)) {
                return 0L;
            }

            DynamicObjectCollection currEntries = currContext.curr.getDynamicObjectCollection(entryName);
            for (DynamicObject currEntry : currEntries) {
                if (Objects.equals(currEntry.get(entryUniqueKey), unique) && existProp(currEntry, useOrgProp)) {
                    Long customOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(currEntry, useOrgProp);
                    return Objects.equals(customOrgId,
                            AbstractBaseDataService.getLongPropertyFromDynamicObject(p, useOrgProp))
                            ? Long.valueOf(0L) : customOrgId;
                }
            }
        }
        return 0L;
    }

    /**
     * True when the object's type declares the property. Lookup errors are logged and treated as
     * absent.
     */
    private static boolean existProp(DynamicObject obj, String prop) {
        try {
            IDataEntityType dt = obj.getDataEntityType();
            if (null == dt) {
                return false;
            }
            IDataEntityProperty property = dt.getProperties().get(prop);
            return null != property;
        } catch (Exception e) {
            logger.error(prop + "属性不存在.", e);
            return false;
        }
    }

    /**
     * 分录属性同步
     *
     * @param entryProp
     *            分录实体
     * @param data
     *            原数据
     * @param customDataInfo
     *            个性化数据
     * @param currContext
     *            当前同步上下文
     */
    private static void synEntryProperties(ICollectionProperty entryProp, DynamicObject data,
        DynamicObject customDataInfo, CurrContext currContext) {
        // Every sync extension is asked through entrySynExt. If any returns false, the default
        // overwrite is skipped, but the copy is still marked changed so it gets saved.
        SynContext context = currContext.context;
        AtomicBoolean defaultOverwrite = new AtomicBoolean(true);
        // 同步扩展服务
        List<IBaseDataSynExtService> services =
            BaseDataBusinessServiceUtils.getExtService(context.entity, IBaseDataSynExtService.class);
        services.forEach(e -> {
            try (EntityTraceSpan span = EntityTracer.create("AbstractBaseDataOpServicePlugin", "entrySynExt")) {
                if (span.isRealtime()) {
                    span.addLocaleTag("entity", context.entity);
                    span.addLocaleTag("IBaseDataSynExtService", e.getClass());
                }
                boolean overlay = e.entrySynExt(context.entity,
                        entryProp.getName(), currContext.main, currContext.curr);
                defaultOverwrite.set(defaultOverwrite.get() && overlay);
            }
        });

        if (!defaultOverwrite.get()) {
            currContext.isPropChanged.set(true);
            return;
        }

        DynamicObjectCollection entries = new DynamicObjectCollection();
        if (entryProp.getValue(data) instanceof DynamicObjectCollection) {
            entries = (DynamicObjectCollection) entryProp.getValue(data);
        }

        // Default overwrite: all copy rows are removed and every master row is cloned in, so the
        // copy's entry ends up equal to the master's. The change flag is set only when some row is
        // removed or added.
        if (entryProp.getValue(customDataInfo) instanceof DynamicObjectCollection) {
            DynamicObjectCollection os = (DynamicObjectCollection) entryProp.getValue(customDataInfo);
            Iterator<DynamicObject> iterator = os.iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
                currContext.isPropChanged.set(true);
            }
            // 分录需要变更
            boolean isCurrLayerTree = entryProp instanceof ITreeEntryProp;
            IDataEntityType itemType = entryProp.getItemType();
            // 树形子分录考虑
            Set<String> treeSubEntryProps =getTreeSubEntryProps(itemType);
            // entries：原始数据分录
            // os：新个性化数据分录
            Map<Object, Object> currLayerOldToNewPkMap = new HashMap<>(16);
            List<DynamicObject[]> rowPairs = treeSubEntryProps.isEmpty() ? null : new ArrayList<>(10);
            // 可能需要处理主键冲突，当前层级
            ISimpleProperty pkProp = itemType.getPrimaryKey();
            CloneUtils cloneUtils = new CloneUtils(true, true);
            entries.forEach(e -> {
                // 克隆原分录行
                DynamicObject clone = (DynamicObject)cloneUtils.clone(e);
                os.add(clone);// 添加新分录行
                // 树形子分录逻辑
                if (null != rowPairs) {
                    rowPairs.add(new DynamicObject[]{e, clone});
                }
                if (isCurrLayerTree) {
                    // 当前层为树形分录时重新生成主键
                    Object newPk = getNewPk(pkProp);
                    if (null != newPk) {
                        clone.set(pkProp.getName(), newPk);
                        currLayerOldToNewPkMap.put(e.getPkValue(), newPk);
                    }
                }
                currContext.isPropChanged.set(true);
            });
            fixClonedRowsPid(currLayerOldToNewPkMap, rowPairs, os, treeSubEntryProps, entryProp);
        }
    }

    /**
     * Returns the names of the item types of TreeSubEntryProp properties that have a table alias.
     * A null item type or one without properties gives an empty set.
     */
    public static Set<String> getTreeSubEntryProps(IDataEntityType itemType) {
        if (null == itemType) {
            return Collections.emptySet();
        }
        DataEntityPropertyCollection properties = itemType.getProperties();
        if (CollectionUtils.isEmpty(properties)) {
            return Collections.emptySet();
        }
        return properties.stream()
                .filter(TreeSubEntryProp.class::isInstance)
                .map(p -> ((TreeSubEntryProp) p).getItemType())
                .filter(type -> type != null && StringUtils.isNotBlank(type.getAlias()))
                .map(IMetadata::getName)
                .collect(Collectors.toSet());
    }

    /**
     * First re-points parent ids in the current tree layer, then handles tree sub-entries of the
     * paired rows. Errors are logged and not rethrown, so sync continues with the parent ids as
     * they are.
     */
    public static void fixClonedRowsPid(Map<Object, Object> currLayerOldToNewPkMap,
                                        List<DynamicObject[]> rowPairs, List<DynamicObject> currentEntries,
                                        Set<String> treeSubEntryProps, ICollectionProperty entryProp) {
        try {
            boolean isCurrLayerTree = entryProp instanceof ITreeEntryProp;
            IDataEntityType itemType = entryProp.getItemType();
            // 修正当前层树形分录的父ID
            if (isCurrLayerTree && !currLayerOldToNewPkMap.isEmpty()) {
                fixClonedRowsPid(currentEntries, currLayerOldToNewPkMap, (ITreeEntryType) itemType);
            }
            if (!treeSubEntryProps.isEmpty() && !CollectionUtils.isEmpty(rowPairs)) {
                if (entryProp instanceof EntryProp) {
                    fixTreeSubEntryPid(rowPairs, itemType, treeSubEntryProps);
                }
            }
        } catch (Exception e) {
            logger.error("矫正分录行PID值异常", e);
        }
    }

    /**
     * Rewrites each row's parent id through the map. Rows whose parent is blank, 0 or unmapped
     * keep it.
     */
    private static void fixClonedRowsPid(List<DynamicObject> clonedRows, Map<Object, Object> oldToNewPkMap,
        ITreeEntryType type) {
        IDataEntityProperty pidProp = type.getPidProperty();
        if (null == pidProp || StringUtils.isBlank(pidProp.getName())) {
            return;
        }
        for (DynamicObject cloneRow : clonedRows) {
            Object pid = cloneRow.get(pidProp.getName());
            if (null == pid || Objects.equals(0L, pid) || StringUtils.isBlank(pid)) {
                continue;
            }
            Object newPid = oldToNewPkMap.get(pid);
            if (null != newPid) {
                cloneRow.set(pidProp.getName(), newPid);
            }
        }
    }

    /**
     * For each tree sub-entry, pairs original and cloned sub-rows by position up to the shorter
     * size, gives each clone a new pk, and then re-points parents within that row. Example:
     * original pks 1 and 2, with 2 under 1, cloned as 901 and 902, so 902's parent becomes 901.
     */
    private static void fixTreeSubEntryPid(List<DynamicObject[]> rowPairs, IDataEntityType parentItemType,
            Set<String> treeSubEntryProps) {
        try {
            // 获取所有子分录集合属性(如分录 -> 子分录)
            List<ICollectionProperty> subCollProps = parentItemType.getProperties().getCollectionProperties(true);
            for (ICollectionProperty subProp : subCollProps) {
                IDataEntityType subItemType = subProp.getItemType();
                if (!treeSubEntryProps.contains(subProp.getName())
                        || !(subItemType instanceof ITreeEntryType)) {
                    continue;
                }
                ISimpleProperty primaryKey = subItemType.getPrimaryKey();
                String subPkFieldName = primaryKey != null ? primaryKey.getName() : null;
                if (StringUtils.isBlank(subPkFieldName)) {
                    continue;
                }
                ITreeEntryType type = (ITreeEntryType) subItemType;
                String subPropName = subProp.getName();
                for (DynamicObject[] pair : rowPairs) {
                    DynamicObjectCollection originalSubEntries = pair[0].getDynamicObjectCollection(subPropName);
                    DynamicObjectCollection cloneSubEntries = pair[1].getDynamicObjectCollection(subPropName);
                    if (CollectionUtils.isEmpty(originalSubEntries) || CollectionUtils.isEmpty(cloneSubEntries)) {
                        continue;
                    }
                    int subSize = Math.min(originalSubEntries.size(), cloneSubEntries.size());
                    // 子分录行PK重新生成
                    Map<Object, Object> subOldToNewPkMap = new HashMap<>(16);
                    for (int i = 0; i < subSize; i++) {
                        DynamicObject origSubRow = originalSubEntries.get(i);
                        DynamicObject cloneSubRow = cloneSubEntries.get(i);
                        if (origSubRow == null || cloneSubRow == null) {
                            continue;
                        }
                        Object newSubPk = getNewPk(primaryKey);
                        if (null != newSubPk) {
                            cloneSubRow.set(subPkFieldName, newSubPk);
                            subOldToNewPkMap.put(origSubRow.get(subPkFieldName), newSubPk);
                        }
                    }
                    if (!subOldToNewPkMap.isEmpty()) {
                        fixClonedRowsPid(cloneSubEntries, subOldToNewPkMap, type);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("矫正分录行PID值异常", e);
        }
    }

    /**
     * Only String and primitive long pk types get a generated id. Others return null, and callers
     * then keep the cloned pk.
     */
    private static Object getNewPk(ISimpleProperty pkProp) {
        Class<?> clazz = pkProp.getPropertyType();
        if (clazz == String.class) {
            return ID.genStringId();
        } else if (clazz == long.class) {
            return ID.genLongId();
        }
        return null;
    }

    private static Map<Object, DynamicObject> queryOriginalData(List<Long> dataIds, MainEntityType dt,
                                                                String midPropName) {
        // Loads the ids and keeps only master records, whose pk equals their master id, keyed by
        // pk. Copies among the input ids are dropped.
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(dataIds.toArray(), dt);
        if (null == dataArr || dataArr.length == 0) {
            return Collections.emptyMap();
        }
        Map<Object, DynamicObject> dataMap = new HashMap<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            Object pkValue = data.getPkValue();
            if (!Objects.equals(pkValue, data.get(midPropName))) {
                // 非主数据 不处理
                continue;
            }
            dataMap.put(pkValue, data);
        }
        return dataMap;
    }

    private static Map<Long, List<DynamicObject>> queryCustomData(SynContext context, String midPropName,
                                                                  MainEntityType dt, Collection<Object> ids,
                                                                  Set<Long> orgIds) {
        // Finds copies of the given masters created by the given orgs, excluding the masters
        // themselves, whose id equals the master-id field. It then loads them and groups them by
        // master id.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        // 排除主数据自身
        QFilter[] filters = new QFilter[]{
                new QFilter(midPropName, "in", ids),
                new QFilter("createorg", "in", orgIds),
                QFilter.sqlExpress("id", "!=",
                        BaseDataServiceHelper.getMasterIdFieldName(context.entity))
        };

        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(
                context.entity, filters, "", -1
        );
        if (CollectionUtils.isEmpty(pks)) {
            return Collections.emptyMap();
        }

        Map<Long, List<DynamicObject>> customMap = new HashMap<>(16);
        DynamicObject[] arr = BusinessDataServiceHelper.load(pks.toArray(), dt);
        // 按主数据ID分组
        Arrays.stream(arr).forEach(r -> customMap.computeIfAbsent(r.getLong(midPropName),
                k -> new ArrayList<>(10)).add(r));
        return customMap;
    }

    private static Set<String> getRule(SynContext context, DynamicObject src, MainEntityType type) {
        // An entry is selected when its update flag is explicitly false or unModify reports it;
        // entries with any other setting are skipped. The result is cached in ruleMap per create
        // org.
        Long orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(src, "createorg");
        Set<String> entries = context.ruleMap.get(orgId);
        if (null != entries) {
            return entries;
        }

        // The rule object is cleaned, given the implicit props when it syncs all fields, and
        // mapped to this entity's entries before the checks.
        BaseDataFieldRuleDTO dto = new CtrlStrategyConfigService().getFieldRule(context.entity, orgId);
        // 清洗分录相关属性
        dto.sanitizePropName();
        if (dto.isSynAllField()) {
            dto.addImplicitSynProps(context.entity);
        }
        // 映射分录属性
        dto.mappingEntryProps(type);
        entries = new HashSet<>(4);
        Map<String, Boolean> update = dto.getUpdate();
        for (String prop : context.entryProps) {
            if (!Boolean.FALSE.equals(update.get(prop)) && !dto.unModify(prop)) {
                continue;
            }
            entries.add(prop);
        }
        context.ruleMap.put(orgId, entries);
        return entries;
    }

    private static SynContext forceSynEntryValidate(String entity, Set<Long> pks, Set<Long> orgIds,
                                                    boolean allowExtraLines) {
        // 校验基础资料 & 方案 & 实体合法性 & 预热受控实体
        if (StringUtils.isBlank(entity)) {
            // A blank entity, empty ids or empty orgs each fail with their own business message
            // before any lookup.
            throw new KDBizException(ResManager.getKDString("IndividualizeAdapter_8", "bos-mservice-bd"));
        }
        if (CollectionUtils.isEmpty(pks)) {
            throw new KDBizException(ResManager.getKDString("IndividualizeAdapter_9", "bos-mservice-bd"));
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException(ResManager.getKDString("IndividualizeAdapter_13", "bos-mservice-bd"));
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("basedataid", "=", entity)
        };
        String selectFields =
                "issyncdata, synallfield, entryruleenable";
        // The entity's default control strategy configuration must exist and have issyncdata set.
        // Its entryruleenable flag becomes the context's enableEntryRule.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(
                "bd_bddefctrlstrtgy", selectFields, filters);
        if (null == config) {
            throw new KDBizException(ResManager.getKDString("IndividualizeAdapter_10", "bos-mservice-bd", entity));
        }
        if (!config.getBoolean("issyncdata")) {
            // 未开启数据同步
            throw new KDBizException(ResManager.getKDString("IndividualizeAdapter_11", "bos-mservice-bd", entity));
        }

        SynContext context = new SynContext(entity, config.getBoolean("entryruleenable"), allowExtraLines);
        Set<String> entities = new HashSet<>(16);
        // Entity ids that have a default control strategy row are read once. Referenced entities
        // among them count as controlled.
        try (DataSet ds = DB.queryDataSet(IndividualizeAdapter.class.getName(),
                DBRoute.basedata, "select fbasedataid from t_bd_defaultctrlstrategy")) {
            ds.forEach(r -> entities.add(r.getString("fbasedataid")));
        }

        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        Map<String, EntityType> allEntities = dt.getAllEntities();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            String entryKey = entry.getKey();
            EntityType value = entry.getValue();
            // Only plain entry types with a key and a table alias are synced; name-version and
            // link entries are skipped. Each basedata field that references a controlled entity
            // and has an org property is recorded as entry, then field, then org property.
            boolean isNormalEntryType = value instanceof EntryType
                    && !(value instanceof NameVersionEntryType)
                    && !(value instanceof LinkEntryType);
            if (!isNormalEntryType || StringUtils.isBlank(entryKey)
                    || StringUtils.isBlank(value.getAlias())) {
                continue;
            }
            context.entryProps.add(entryKey);
            for (IDataEntityProperty property : value.getProperties()) {
                String name = property.getName();
                if (!(property instanceof BasedataProp) || StringUtils.isBlank(name)) {
                    continue;
                }
                BasedataProp prop = (BasedataProp) property;
                String orgProp = prop.getOrgProp();
                if (!entities.contains(prop.getBaseEntityId()) || StringUtils.isEmpty(orgProp)) {
                    continue;
                }
                context.controlledPropMap.computeIfAbsent(entryKey,
                        k -> new HashMap<>(16)).put(name, orgProp);
            }
        }

        // An entity without any qualifying entry fails validation.
        if (context.entryProps.isEmpty()) {
            throw new KDBizException(ResManager.getKDString("IndividualizeAdapter_12", "bos-mservice-bd"));
        }
        return context;
    }


    /**
     * Run-wide settings and caches shared by all pages and copies. controlledPropMap and
     * entryProps are filled during validation, and ruleMap is filled lazily by getRule.
     */
    private static class SynContext {
        // 基础资料实体
        private final String entity;
        // 是否启用分录规则
        private final boolean enableEntryRule;
        // 是否允许同步多出行
        private final boolean allowExtraLines;
        // 分录唯一字段配置：分录 -> 唯一字段
        private final Map<String, String> entry2UniqueMap;
        // 受控基础资料属性：分录 -> (属性 -> 组织属性)
        private final Map<String, Map<String, String>> controlledPropMap = new HashMap<>(16);
        /**
         * Names of the entity's plain entries, filled during validation. getRule filters them
         * against each org's rule.
         */
        private final Set<String> entryProps = new HashSet<>(16);
        // 规则属性：创建组织 -> 需同步的分录
        private final Map<Long, Set<String>> ruleMap = new HashMap<>(16);

        private SynContext(String entity, boolean enableEntryRule, boolean allowExtraLines) {
            this.entity = entity;
            this.enableEntryRule = enableEntryRule;
            this.allowExtraLines = allowExtraLines;
            // The unique-field configuration is loaded once, when the context is built.
            entry2UniqueMap = new CtrlStrategyConfigService().getEntryUniqueFieldConfig(entity);
        }
    }

    /**
     * Per-copy state: main is the master, curr is the copy being synced, and the change flag
     * decides whether the copy is saved.
     */
    private static class CurrContext {
        private final AtomicBoolean isPropChanged = new AtomicBoolean(false);
        private final DynamicObject main;
        private final DynamicObject curr;
        private final SynContext context;

        private CurrContext(DynamicObject main, DynamicObject curr, SynContext context) {
            this.main = main;
            this.curr = curr;
            this.context = context;
        }
    }
}
