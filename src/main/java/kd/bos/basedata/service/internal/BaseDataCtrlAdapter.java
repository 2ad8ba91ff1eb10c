/*
 * Decides, for a base data type, which organizations a user may create or view records under, and
 * which control strategy applies to each creating organization. Permission results from
 * PermissionServiceHelper are narrowed against the type's control view in bos_org_structure. They
 * may then be narrowed again by an extension filter from a plugin class named in
 * bd_bddefctrlstrtgy. Strategy lookups read bd_bdctrlstrtgy first and fall back to the type's
 * default in bd_bddefctrlstrtgy, storing the results in shared local caches; a "DATA_LOADED"
 * marker is stored when nothing is configured. Other helpers resolve master versions and keep
 * master versions' enable state in line with the disable and enable of their versions. All members
 * are static and keep no instance state.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 基础资料管控工具类
 */
@SdkInternal
public class BaseDataCtrlAdapter {

    private static final Log logger = LogFactory.getLog(BaseDataCtrlAdapter.class);

    /**
     * 新增权限ID
     */
    private static final String NEW_PERMID = "47156aff000000ac";

    /**
     * 查询权限ID
     */
    private static final String QUERY_PERM = "47150e89000000ac";

    /**
     * Property path on bd_bdctrlstrtgy rows that ties a strategy to its base data type; every
     * strategy query in this class filters on it.
     */
    private static final String BASEDATAVIEW_BASEDATA = "basedataview.basedata";

    private static final String ENTRYENTITY_CREATEORG = "entryentity.createorg";

    private static final String BASEDATAID = "basedataid";

    private static final String ENABLE = "enable";

    private static final String PLUGIN = "plugin";

    private static final String ORG_ID = "org.id";

    /**
     * 新增基础资料时，获取基础资料可以选择的创建组织列表
     *
     * @param entity 基础资料类型
     * @param appId  应用Id
     * @return 新增基础资料时，可以选择的创建组织列表
     */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        // Starts empty and is returned as is when the permission service gives no result, so
        // callers get an empty list rather than null.
        List<Long> createOrgList = new ArrayList<>(10);
        // 获取当前用户
        long userId = RequestContext.get().getCurrUserId();
        // 构建出包含所有有权限组织的结构
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, NEW_PERMID);
        if (result == null) {
            return createOrgList;
        }

        // 获取业务视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // When the type has no control view, the lookup falls back to view id 16. Otherwise the
        // view's primary key is used both for the all-org query and for the final control-unit
        // filter.
        Long viewId = ctrlView == null ? Long.valueOf(16L) : (Long)ctrlView.getPkValue();
        List<Long> hasPermOrgList;
        // 含全组织权限，则业务视图下的所有可管控组织可用
        if (result.hasAllOrgPerm()) {
            // With permission on all orgs, the candidates are every org in the view rather than an
            // explicit list of permitted ids.
            hasPermOrgList = OrgUnitServiceHelper.getAllOrgByViewId(viewId, false);
        } else {
            // 获取业务视图下的所有有权限的可管控组织
            hasPermOrgList = result.getHasPermOrgs();
        }
        // 获取基础资料设置的管控组织列表
        List<Long> bdCtrlOrgList = getBdCtrlOrgList(entity);
        // 不存在时，直接返回有用户有权限的管理组织
        if (bdCtrlOrgList.isEmpty()) {
            // With no strategy rows configured, every permitted org is a candidate, and only the
            // control-unit check in getCuOrgList narrows the list.
            return getCuOrgList(viewId, hasPermOrgList);
        }

        // 把是设置为管控组织并且有权限的组织筛选出来
        for (long hasPermOrg : hasPermOrgList) {
            for (long bdCtrlOrg : bdCtrlOrgList) {
                if (hasPermOrg == bdCtrlOrg) {
                    createOrgList.add(hasPermOrg);
                }
            }
        }
        return getCuOrgList(viewId, createOrgList);
    }

    /**
     * 获取基础资料管控的组织列表
     *
     * @param entity 基础资料类型
     * @return 设置了管控策略的创建组织
     */
    public static List<Long> getBdCtrlOrgList(String entity) {
        List<Long> bdCtrlOrgs = new ArrayList<>();
        String selectPro = "id, entryentity.id, entryentity.createorg";
        QFilter[] qfArr = new QFilter[]{new QFilter(BASEDATAVIEW_BASEDATA, "=", entity)};
        // Loads the strategy headers for this type through loadFromCache. Each header's
        // entryentity rows carry creating orgs, so an org configured in several rows appears
        // several times in the result.
        Map<Object, DynamicObject> ctrlstrtgyMap = BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy",
                selectPro, qfArr);
        if (ctrlstrtgyMap == null || ctrlstrtgyMap.size() == 0) {
            return bdCtrlOrgs;
        }
        for (DynamicObject ctrlstrtgy : ctrlstrtgyMap.values()) {
            DynamicObjectCollection col = ctrlstrtgy.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : col) {
                // Entry rows without a creating org are skipped rather than added as 0.
                if (detail.getDynamicObject("createorg") == null) {
                    continue;
                }
                // The reference's primary key is cast straight to long, so it has to be a Long.
                long org = (long)detail.getDynamicObject("createorg").getPkValue();
                bdCtrlOrgs.add(org);
            }
        }
        return bdCtrlOrgs;
    }

    /**
     * 查询基础资料在组织中的管控策略，
     * 无配置则获取基础资料里设置的默认资料管控策略，都未配置则返回空字符串
     *
     * @param entity    基础资料类型
     * @param createOrg 创建组织
     * @return 管控策略
     */
    public static String getOrgCtrlStrategy(String entity, String createOrg) {
        // The cache key joins type and org: entity "bd_material" with createOrg "100" gives
        // "bd_material_100". batchSelectOrgCtrlStrategy writes keys of the same shape, so both
        // methods share cache entries.
        String key = entity + "_" + createOrg;
        // String.valueOf turns a missing cache entry into the text "null", which the next check
        // treats as a miss.
        String bdCtrlStrgy = String.valueOf(BaseDataCtrlCacheMrg.getLocalCtrlCache().get(key));
        if (!StringUtils.isEmpty(bdCtrlStrgy) && !"null".equals(bdCtrlStrgy)) {
            // "DATA_LOADED" is stored when neither table had a row. Repeated calls for that type
            // and org then return "" without querying again.
            if ("DATA_LOADED".equals(bdCtrlStrgy)) {
                bdCtrlStrgy = "";
            }
            return bdCtrlStrgy;
        }

        String selectPro = "id, entryentity.ctrlstrategy";
        QFilter[] qf = new QFilter[2];
        qf[0] = new QFilter(BASEDATAVIEW_BASEDATA, "=", entity);
        // A blank createOrg is looked up as org 0; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        qf[1] = new QFilter(ENTRYENTITY_CREATEORG, "=", StringUtils.isBlank(createOrg) ? 0L : Long.parseLong(createOrg));
        DynamicObjectCollection strgyCol = QueryServiceHelper.query("bd_bdctrlstrtgy", selectPro, qf);

        if (strgyCol != null && strgyCol.size() > 0) {
            // If several rows match the type and org, only the first returned row is used.
            bdCtrlStrgy = strgyCol.get(0).getString("entryentity.ctrlstrategy");
            BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
            return bdCtrlStrgy;
        }
        // With no org-specific row, the type's default strategy is used and cached under the same
        // per-org key, so later calls for this org skip both queries.
        qf = new QFilter[1];
        qf[0] = new QFilter(BASEDATAID, "=", entity);
        selectPro = "defaultctrlstrategy";
        DynamicObjectCollection defStrgyCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectPro, qf);
        if (defStrgyCol != null && defStrgyCol.size() > 0) {
            bdCtrlStrgy = defStrgyCol.get(0).getString("defaultctrlstrategy");
            BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
            return bdCtrlStrgy;
        } else {
            // Neither table has data: the marker is cached, but the caller gets an empty string.
            bdCtrlStrgy = "DATA_LOADED";
            BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
            bdCtrlStrgy = "";
        }
        return bdCtrlStrgy;
    }

    /**
     * 批量查询基础资料在组织中的管控策略，
     * 无配置则获取基础资料里设置的默认资料管控策略
     *
     * @param entity     基础资料类型
     * @param createOrgs 创建组织ID集合
     * @return 管控策略
     */
    public static Map<String, String> batchSelectOrgCtrlStrategy(String entity, List<Long> createOrgs) {
        // Returns a map from org id text to strategy and refreshes the same local cache entries
        // that getOrgCtrlStrategy reads. The cache is never read here, so every call queries both
        // tables.
        Map<String, String> allBdCtrlStrgyMap = new HashMap<>(16);
        String bdCtrlStrgy = null;
        String key = null;

        String selectPro = "id, entryentity.ctrlstrategy, entryentity.createorg";
        QFilter[] qf = new QFilter[2];
        qf[0] = new QFilter(BASEDATAVIEW_BASEDATA, "=", entity);
        qf[1] = new QFilter(ENTRYENTITY_CREATEORG, "in", createOrgs);
        DynamicObjectCollection strgyCol = QueryServiceHelper.query("bd_bdctrlstrtgy", selectPro, qf);

        if (strgyCol != null && strgyCol.size() > 0) {
            for (DynamicObject strgy : strgyCol) {
                // The String form of this value becomes both the map key and the cache key suffix.
                Object createOrg = strgy.get(ENTRYENTITY_CREATEORG);
                key = entity + "_" + createOrg;
                bdCtrlStrgy = strgy.getString("entryentity.ctrlstrategy");
                BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
                allBdCtrlStrgyMap.put(String.valueOf(createOrg), bdCtrlStrgy);
            }
        }

        // 获取基础资料所配置的默认管控策略
        qf = new QFilter[1];
        qf[0] = new QFilter(BASEDATAID, "=", entity);
        selectPro = "defaultctrlstrategy";
        DynamicObjectCollection defStrgyCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectPro, qf);
        // The default is applied to each requested org that has no org-specific row. For example,
        // orgs [1,2] with a row only for 1 give org 2 the type's default.
        if (defStrgyCol != null && defStrgyCol.size() > 0) {
            bdCtrlStrgy = defStrgyCol.get(0).getString("defaultctrlstrategy");
            // 获取不到对应组织的管控策略，使用基础资料的默认值
            for (Long createOrg : createOrgs) {
                if (!allBdCtrlStrgyMap.containsKey(String.valueOf(createOrg))) {
                    key = entity + "_" + createOrg;
                    BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
                    allBdCtrlStrgyMap.put(String.valueOf(createOrg), bdCtrlStrgy);
                }
            }
        }

        return allBdCtrlStrgyMap;
    }

    /**
     * 根据基础资料类型获取视图方案ID
     *
     * @param entity 基础资料标识
     * @return 视图方案ID
     */
    public static String getCtrlStrategyViewSchema(String entity) {
        // Finds the view record by the base data number and returns its control view id as text,
        // or null when the type has no bd_basedataview record.
        QFilter entityFilter = new QFilter("basedata.number", "=", entity);
        DynamicObject obj = QueryServiceHelper.queryOne("bd_basedataview", "ctrlview.id", new QFilter[]{entityFilter});
        if (obj != null) {
            return obj.getString("ctrlview.id");
        }
        return null;
    }

    /**
     * 判断某种基础资料类型是否需要管控
     * 通过基础资料上默认资料管控策略来判断是否需要管控
     * 管控策略为空，表明不需要管控；管控策略不为空，需要管控
     *
     * @param entityId 基础资料类型
     * @return 判断结果
     */
    public static Boolean checkBaseDataCtrl(String entityId) {
        // Control is needed only when a default-strategy record exists and the entity metadata
        // also declares a ctrlstrategy property; if either is missing the answer is false.
        DynamicObject defaultCtrlStrategy = getDefaultCtrlStrategy(entityId);

        if (defaultCtrlStrategy == null) {
            return false;
        }

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityId);
        // 如果没有管控策略属性，那么不管控
        return (dt.getProperty("ctrlstrategy") != null);
    }

    /**
     * 获取基础资料上配置的默认资料管控策略
     *
     * @param entityId 基础资料类型
     * @return 基础资料上配置的默认资料管控策略
     */
    public static DynamicObject getDefaultCtrlStrategy(String entityId) {
        String selectFields = "id,defaultctrlstrategy";
        QFilter[] filters = {new QFilter(BASEDATAID, "=", entityId)};
        // Loaded through loadSingleFromCache; checkBaseDataCtrl reads a null result as "no default
        // strategy configured".
        return BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, filters);
    }

    /**
     * 获取基础资料上的管控策略
     *
     * @param dataObj 数据对象
     * @return 基础资料上的管控策略
     */
    public static DynamicObject getCtrlStrategy(DynamicObject dataObj) {
        // 1 加载数据以及基础资料的创建组织
        DynamicObject dataInfo = dataObj;
        // The entity name of the passed object selects both the master-id property and the
        // strategy rows.
        String entityID = dataInfo.getDataEntityType().getName();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
        Object masterid = dataInfo.get(masteridPropName);
        // For versioned data this replaces the record with its master version, so the creating org
        // read below is the master's. A null here ends the lookup.
        dataInfo = getDataInfo(dataInfo, masterid);
        if (dataInfo == null) {
            return null;
        }

        // A record without an org resolves to 0, so only strategy entries whose createorg is 0 can
        // match.
        Long orgID = getBaseDataCreateOrgId(dataInfo);
        DynamicObject bdctrlstrtgy = null;
        // 2 加载管控策略
        ORM orm = ORM.create();
        String selectFields = "id,basedataview.id, basedataview.ctrlview.id,cu.id, entryentity.id, entryentity.ctrltype, entryentity.ctrlstrategy, entryentity.managestrategy";
        QFilter basedataFilter = new QFilter(BASEDATAVIEW_BASEDATA, "=", entityID);
        QFilter createorgFilter = new QFilter(ENTRYENTITY_CREATEORG, "=", orgID);
        QFilter[] filters = {basedataFilter, createorgFilter};
        // Exactly one matching header is required; zero or several matches give null rather than
        // picking one.
        List<DynamicObject> list = orm.query("bd_bdctrlstrtgy", selectFields, filters);
        if (list != null && list.size() == 1) {
            bdctrlstrtgy = list.get(0);
        }
        return bdctrlstrtgy;
    }

    /**
     * 取当前数据；如果与主数据id一致，则直接返回，如果不一致，则重新load
     *
     * @param dataInfo
     * @param masterId
     * @return DataInfo
     */
    private static DynamicObject getDataInfo(DynamicObject dataInfo, Object masterId) {
        // Records without a key, or without a master id, are returned as given because there is
        // nothing to compare against.
        if ((dataInfo.getPkValue() == null) || (masterId == null)) {
            return dataInfo;
        }
        // 注意：如果是多版本数据，则会进入该条件语句，比对主版本Id，如果不一致，则重新load dataInfo
        if ((masterId instanceof Long) && (((Long)masterId).longValue() != 0L)) {
            if (!dataInfo.getPkValue().equals(masterId)) {
                dataInfo = BusinessDataServiceHelper.loadSingleFromCache(masterId, dataInfo.getDataEntityType().getName());
            }
        } else if ((masterId instanceof DynamicObject) && (!dataInfo.getPkValue().equals(((DynamicObject)masterId).getPkValue()))) {
            dataInfo = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject)masterId).getPkValue(),
                dataInfo.getDataEntityType().getName());
        }
        return dataInfo;
    }

    /**
     * 以基础资料数据对象 返回数据创建组织数据ID，当组织为空时，返回0L<br>
     *
     * @param baseData
     * @return Long
     */
    static Long getBaseDataCreateOrgId(DynamicObject baseData) {
        // Accepts createorg as a reference object, a raw Long or an absent value; any other type,
        // such as a String, also yields 0L.
        Object org = baseData.get("createorg");
        if (Objects.isNull(org)) {
            return 0L;
        } else if (org instanceof DynamicObject) {
            DynamicObject createOrg = (DynamicObject)org;
            // A reference whose primary key is null falls back to its "id" property.
            return null == createOrg.getPkValue() ? Long.valueOf(createOrg.getLong("id")) : (Long)createOrg.getPkValue();
        } else if (org instanceof Long) {
            return (Long)baseData.get("createorg");
        } else {
            return 0L;
        }
    }

    /**
     * 取主数据Id属性名称
     *
     * @param entityName
     * @return String
     */
    public static String getMasterIdPropName(String entityName) {
        // 默认主数据ID属性名称
        String masterIdCfg = "masterid";
        // Reads the type's configured property name. It defaults to "masterid" both when no
        // default-strategy record exists and when the stored value is empty; getMasterIdFieldName
        // applies the same rule to the column name, with "fmasterid" as its default.
        QFilter[] filters = {new QFilter(BASEDATAID, "=", entityName)};
        String selectProperties = "masteridpropname";
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectProperties, filters);
        if (null == obj) {
            return masterIdCfg;
        }
        masterIdCfg = obj.getString("masteridpropname");
        if (StringUtils.isEmpty(masterIdCfg)) {
            // 默认主数据ID属性名称
            masterIdCfg = "masterid";
        }
        return masterIdCfg;
    }

    /**
     * 取主数据Id字段名称
     *
     * @param entityName
     * @return String
     */
    public static String getMasterIdFieldName(String entityName) {
        // 默认主数据ID字段名称
        String masterIdCfg = "fmasterid";
        QFilter[] filters = {new QFilter(BASEDATAID, "=", entityName)};
        String selectProperties = "masteridfieldname";
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectProperties, filters);
        if (null == obj) {
            return masterIdCfg;
        }
        masterIdCfg = obj.getString("masteridfieldname");
        if (StringUtils.isEmpty(masterIdCfg)) {
            // 默认主数据ID字段名称
            masterIdCfg = "fmasterid";
        }
        return masterIdCfg;
    }

    /**
     * Disables every version whose master id is one of the given records' keys, so the given
     * records are treated as master versions here.
     */
    public static void handleDisable(String entity, DynamicObject[] objs) {
        String masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entity);
        Set<Object> idSet = new HashSet<>(16);
        for (DynamicObject obj : objs) {
            idSet.add(obj.getPkValue());
        }
        // 先按主版本来取
        QFilter[] filters = {new QFilter(masterIdProp, "in", idSet)};
        // Only the enable field is loaded, and it is the only field changed below before the
        // write-back.
        DynamicObject[] load = BusinessDataServiceHelper.load(entity, ENABLE, filters);
        if (load == null || load.length == 0) {
            return;
        }
        Object[] pks = Arrays.stream(load).map(DataEntityBase::getPkValue).toArray();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("disable", entity, pks, operateOption);

        // When some disables fail, each loaded version whose key is not in the success set gets
        // enable set to 0, and all loaded versions are passed to update. A null success list
        // counts as no successes, so every version gets 0.
        if (!result.isSuccess()) {
            // 将disable没有成功的数据回写
            Set<Object> successPkIds = Collections.emptySet();
            if (null != result.getSuccessPkIds()) {
                successPkIds = new HashSet<>(result.getSuccessPkIds());
            }
            for (DynamicObject obj : load) {
                if (!successPkIds.contains(obj.getPkValue())) {
                    obj.set(ENABLE, 0);
                }
            }
            SaveServiceHelper.update(load, OperateOption.create());
        }
    }

    /**
     * Before versions are enabled, checks that their master versions are enabled; returns true
     * when there is nothing to check.
     */
    public static boolean handleEnable(final String entity, final DynamicObject[] objs) {
        String masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entity);
        Set<Object> idSet = new HashSet<>();
        for (DynamicObject obj : objs) {
            Object pkValue = obj.getPkValue();
            Object masterId = obj.get(masterIdProp);
            if (masterId instanceof DynamicObject) {
                masterId = ((DynamicObject)masterId).getPkValue();
            }
            // Keys are compared as text, so a Long key and a String master id with the same digits
            // count as equal. Records that are their own master add nothing: key 5 with masterid 5
            // is skipped.
            if (!StringUtils.equals(pkValue + "", masterId + "")) {
                idSet.add(masterId);
            }
        }

        // 先按主版本来取
        QFilter[] filters = {new QFilter("id", "in", idSet)};
        // The master records are loaded with enable, disabler and disabledate, and the save below
        // persists them as loaded.
        DynamicObject[] load = BusinessDataServiceHelper.load(entity, "enable,disabler,disabledate", filters);
        if (null == load || load.length == 0) {
            return true;
        }

        // 主版本存在未启用的数据时返回false
        for (DynamicObject obj : load) {
            // A single disabled master is enough to return false, and nothing is saved in that
            // case.
            if (!obj.getBoolean(ENABLE)) {
                return false;
            }
        }

        // All loaded rows share one entity type, so the first row's type is used for the batch
        // save.
        SaveServiceHelper.save(load[0].getDataEntityType(), load);
        return true;
    }

    /**
     * 取有权限组织中在业务视图下已启用的管控单元组织集合
     *
     * @param viewId 业务视图Id
     * @param orgIds 有权限的组织Id集合
     * @return List<Long>
     */
    static List<Long> getCuOrgList(Long viewId, List<Long> orgIds) {
        // Keeps only orgs that are enabled control units in the given view. The result follows the
        // query's order, not the order of orgIds, and orgs missing from the view are dropped.
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("view.id", "=", viewId),
            new QFilter("isctrlunit", "=", true), new QFilter(ENABLE, "=", true)
        };
        List<Long> cuOrgIds = new ArrayList<>(10);
        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet ds = ORM.create().queryDataSet(BaseDataCtrlAdapter.class.getName(), "bos_org_structure",
            ORG_ID, filters);) {
            for (final Row row : ds) {
                Long orgId = row.getLong(ORG_ID);
                if (orgId != null) {
                    cuOrgIds.add(orgId);
                }

            }
        }
        return cuOrgIds;
    }

    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) {
        IBaseDataCtrlPlugin baseDataCtrlPlugin = null;
        // The cache holds either a plugin class name or the "DATA_LOADED" marker, which means no
        // plugin is configured for the type. An empty value means the type has not been looked up
        // yet.
        String baseDataCtrlPluginStr = BaseDataCtrlCache.getBaseDataCtrlPlugin(entityType);
        if (!StringUtils.isEmpty(baseDataCtrlPluginStr)) {
            if ("DATA_LOADED".equals(baseDataCtrlPluginStr)) {
                return null;
            }
            try {
                // A new instance is created by reflection on every call, including cache hits;
                // reflection failures are logged and null is returned.
                baseDataCtrlPlugin = (IBaseDataCtrlPlugin)Class.forName(baseDataCtrlPluginStr).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                logger.error(e);
            }
            return baseDataCtrlPlugin;
        }

        QFilter[] filters = {new QFilter(BASEDATAID, "=", entityType)};
        DynamicObjectCollection defStrgyCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", "plugin", filters);

        if (defStrgyCol != null && defStrgyCol.size() > 0
            && !StringUtils.isEmpty(defStrgyCol.get(0).getString(PLUGIN))) {
            baseDataCtrlPluginStr = defStrgyCol.get(0).getString(PLUGIN);
            // The class name is cached before instantiation, so a class that fails to load is
            // retried on later calls by reflection only, without another query.
            BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
            try {
                baseDataCtrlPlugin = (IBaseDataCtrlPlugin)Class.forName(baseDataCtrlPluginStr).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                logger.error(e);
            }
        } else {
            // Storing the marker stops later calls from querying again for types without a plugin.
            baseDataCtrlPluginStr = "DATA_LOADED";
            BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
        }

        return baseDataCtrlPlugin;
    }

    /**
     * Batch form with one query for all parents. It returns a map from parent org id to the direct
     * children that are enabled, not frozen and not control units in the view. Parents without
     * such children get no key: parents [1,2] where only 1 has child 10 give {1:[10]}.
     */
    static Map<Long, List<Long>> getDirectSubordinateOrgList(Long orgViewId, List<Long> orgIDs) {

        QFilter[] filters = {new QFilter("view.id", "=", orgViewId),
            new QFilter("isctrlunit", "=", false), new QFilter("parent.id", "in", orgIDs),
            new QFilter("org.enable", "=", Boolean.TRUE), new QFilter("isfreeze", "=", false)};

        Map<Long, List<Long>> subordinateOrgsMap = new HashMap<>(orgIDs.size());
        try (DataSet ds = ORM.create().queryDataSet(BaseDataCtrlAdapter.class.getName(), "bos_org_structure",
            "org.id,parent.id,longnumber", filters);) {
            for (final Row row : ds) {
                Long orgId = row.getLong(ORG_ID);
                if (orgId != null) {
                    Long parentOrgId = row.getLong("parent.id");
                    subordinateOrgsMap.computeIfAbsent(parentOrgId, key -> new ArrayList<Long>(16)).add(orgId);
                }
            }
        }

        return subordinateOrgsMap;
    }

    /**
     * Single-parent form of the same query, with the same filters; an empty list means the parent
     * has no qualifying children.
     */
    public static List<Long> getDirectSubordinateOrgList(Long orgViewId, Long parentOrgId) {
        List<Long> directSubOrgIds = new ArrayList<>(16);
        QFilter[] filters = {new QFilter("view.id", "=", orgViewId),
            new QFilter("parent.id", "=", parentOrgId), new QFilter("org.enable", "=", Boolean.TRUE),
            new QFilter("isctrlunit", "=", false), new QFilter("isfreeze", "=", false)};
        try (DataSet ds = ORM.create().queryDataSet(BaseDataCtrlAdapter.class.getName(), "bos_org_structure",
            "org.id,longnumber", filters);) {
            for (final Row row : ds) {
                if (row.getLong(ORG_ID) != null) {
                    directSubOrgIds.add(row.getLong(ORG_ID));
                }
            }
        }
        return directSubOrgIds;
    }

    public static DynamicObjectCollection getAllUseOrg(String entityType) {
        // The user id is read as text and parsed; a non-numeric value throws
        // NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityType);
        String appId = met.getAppId();
        // 构建出包含所有有权限组织的结构
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityType, QUERY_PERM);

        if (result == null) {
            return new DynamicObjectCollection();
        }

        // 获取组织职能属性字段
        String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(entityType);
        List<QFilter> filterList = new ArrayList<>(3);
        if (!StringUtils.isEmpty(useOrgFunc)) {
            String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
            if (StringUtils.isNotEmpty(orgFuncPro)) {
                QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", true);
                filterList.add(orgFuncFilter);
            }
        }

        // 获取业务视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
        // Falls back to view 16 when no control view is configured, as getCreateOrgList does.
        String view = null == ctrlView ? "16" : ctrlView.getString("id");
        QFilter[] filters;
        // 含全组织权限，则业务视图下的所有可管控组织可用
        if (result.hasAllOrgPerm()) {
            // No control-unit or enable filter is applied here, unlike getCuOrgList: every
            // permitted org in the view counts.
            filters = new QFilter[]{new QFilter("view.id", "=", Long.valueOf(view))};
        } else {
            filters = new QFilter[]{new QFilter("view.id", "=", Long.valueOf(view)),
                new QFilter("org", "in", result.getHasPermOrgs())};
        }

        List<Long> viewOrgIds = new ArrayList<>(10);
        DataSet ds = QueryServiceHelper.queryDataSet(BaseDataCtrlAdapter.class.getName(), "bos_org_structure", "org.id",
            filters, "", -1);
        try {
            ds.forEach(row -> viewOrgIds.add(row.getLong("org.id")));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // With no orgs in the view there can be no use orgs, so bos_org is not queried.
        if (viewOrgIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        filterList.add(new QFilter("id", "in", viewOrgIds));

        // 扩展过滤条件
        IBaseDataCtrlPlugin baseDataCtrlPlugin = getBaseDataCtrlPlugin(entityType);
        if (baseDataCtrlPlugin != null) {
            QFilter extendOrgFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (extendOrgFilter != null) {
                filterList.add(extendOrgFilter);
            }
        }
        // The result rows carry id and name, ordered by id. They must pass the function filter,
        // belong to the view-org ids and pass the plugin's extension filter when one is given.
        return QueryServiceHelper.query("bos_org", "id,name", filterList.toArray(new QFilter[0]), "id");
    }

    /**
     * Applies the same permission-to-view narrowing as getAllUseOrg, but keeps only control units
     * and returns ids, with tracing around the work.
     */
    public static List<Long> getHasCtrlQueryPermOrgIds(final Long userId, final String entityId, final String appId) {
        // 获取基础资料类型的可管控组织
        try (EntityTraceSpan span = EntityTracer.create("BaseDataCtrlAdapter", "getHasCtrlQueryPermOrgIds");) {
            // Tags are recorded only when the span is realtime, so the tag values are not built
            // otherwise.
            if (span.isRealtime()) {
                span.addLocaleTag("userId", userId);
                span.addTag("appId", appId);
                span.addTag("entityId", entityId);
            }

            if (null == userId || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityId)) {
                return Collections.emptyList();
            }

            // 获取用户可查询组织
            HasPermOrgResult permRs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, QUERY_PERM);

            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
            // A missing permission result or control view gives an empty list here, where other
            // methods fall back to view 16.
            if (null == permRs || null == ctrlView) {
                if (span.isRealtime()) {
                    span.addLocaleTag("orgIds", Collections.emptyList());
                }
                return Collections.emptyList();
            }

            long viewId = ctrlView.getLong("id");
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter("view.id", "=", Long.valueOf(viewId)));
            filters.add(new QFilter("isctrlunit", "=", Boolean.TRUE));
            if (!permRs.hasAllOrgPerm()) {
                filters.add(new QFilter("org", "in", permRs.getHasPermOrgs()));
            }

            List<Long> orgIds = new ArrayList<>(10);
            ORM orm = ORM.create();
            // 返回所有的组织
            try (DataSet ds = orm.queryDataSet(BaseDataCtrlAdapter.class.getName(), "bos_org_structure", ORG_ID,
                filters.toArray(new QFilter[0]))) {
                for (Row row : ds) {
                    Long orgId = row.getLong(ORG_ID);
                    if (orgId != null) {
                        orgIds.add(orgId);
                    }
                }
            }

            // The plugin is obtained through BaseDataServiceHelper here, not through this class's
            // getBaseDataCtrlPlugin.
            IBaseDataCtrlPlugin plugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
            if (null != plugin) {
                QFilter extFilter = plugin.getExtendOrgQFilter();
                if (null != extFilter) {
                    if (span.isRealtime()) {
                        span.addLocaleTag("extFilter", extFilter);
                    }
                    // 基于扩展过滤条件的查询，重新赋值orgIds
                    try (DataSet ds = QueryServiceHelper.queryDataSet(BaseDataCtrlAdapter.class.getName(), "bos_org",
                        "id", new QFilter[]{new QFilter("id", "in", orgIds), extFilter}, "", -1);) {
                        // The list is refilled with only the ids that also pass the extension
                        // filter. For example, [1,2,3] with a filter that excludes 2 becomes
                        // [1,3].
                        orgIds.clear();
                        ds.forEach(row -> orgIds.add(row.getLong("id")));
                    }
                }
            }

            if (span.isRealtime()) {
                span.addLocaleTag("orgIds", orgIds);
            }
            return orgIds;
        }
    }

    /**
     * Returns the org ids to check operation rights against for the list page identified by
     * pageId, using values that page keeps in its page cache.
     */
    public static List<Long> getOpAuthOrgIds(final String pageId) {
        try (EntityTraceSpan span = EntityTracer.create("BaseDataServiceImpl", "getOpAuthOrgIds");) {
            if (span.isRealtime()) {
                span.addLocaleTag("BaseDataServiceImpl", "getOpAuthOrgIds");
                span.addLocaleTag("viewId", pageId);
            }

            IFormView view = null;
            if (StringUtils.isNotBlank(pageId)) {
                view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            }
            if (null == view) {
                if (span.isRealtime()) {
                    span.addLocaleTag("view", null);
                }
                return Collections.emptyList();
            }

            final String entity = getEntityTypeFromView(view);
            if (span.isRealtime()) {
                span.addLocaleTag("entity", entity);
            }

            IPageCache cache = view.getPageCache();
            // Assistant-data detail lists, and pages not flagged as multi-use-org, use the single
            // org stored under "verifyOrg"; a blank value gives an empty list.
            if ("bos_assistantdata_detail".equals(entity)
                || (!Boolean.parseBoolean(cache.get("bos_bd_ctrl_isMultiUseOrg")))) {// 单次有组织
                String orgId = cache.get("verifyOrg");
                if (StringUtils.isNotBlank(orgId)) {
                    if (span.isRealtime()) {
                        span.addLocaleTag("orgId", orgId);
                    }
                    // Long.valueOf throws on non-numeric text, and the outer catch turns that into
                    // an empty list.
                    return Collections.singletonList(Long.valueOf(orgId));
                }
                return Collections.emptyList();
            } else {
                // 多次有组织
                List<Long> authOrgIds = Collections.emptyList();
                // The multi-org path needs an entity type; views that are not list views resolve
                // to null and return empty.
                if (StringUtils.isBlank(entity)) {
                    return authOrgIds;
                }

                final String multiOrg = cache.getBigObject("multi_org");
                if (StringUtils.isNotBlank(multiOrg)) {
                    if (span.isRealtime()) {
                        span.addLocaleTag("multiOrg", multiOrg);
                    }
                    // multi_org holds a JSON array of id strings: ["101","102"] becomes [101,102].
                    // A single blank element, [""], is resolved instead into the orgs the user may
                    // view, through queryHasViewPermOrg.
                    List<String> orgIds = SerializationUtils.fromJsonStringToList(multiOrg, String.class);
                    if (orgIds.size() == 1 && StringUtils.isBlank(orgIds.get(0))) {
                        // 查询有查看权限的组织
                        authOrgIds = queryHasViewPermOrg(view, entity);
                    } else {
                        // A blank or non-numeric element in a longer list makes parseLong throw,
                        // and the catch returns an empty list.
                        authOrgIds = orgIds.stream().mapToLong(Long::parseLong).boxed().collect(Collectors.toList());
                    }
                }
                if (span.isRealtime()) {
                    span.addLocaleTag("authOrgIds", authOrgIds);
                }

                return authOrgIds;
            }
        } catch (final Exception ex) {
            // Any exception in the lookup is logged, and the caller gets an empty list instead.
            logger.error("获取验权组织发生异常...", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Only list views carry a bill form id. The entity type comes from that form's config, and any
     * missing step returns null.
     */
    private static String getEntityTypeFromView(final IFormView view) {
        if (!(view instanceof AbstractListView)) {
            return null;
        }
        String formId = ((AbstractListView)view).getBillFormId();
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        if (null == formConfig) {
            return null;
        }
        return formConfig.getEntityTypeId();
    }

    /**
     * Returns the orgs the user may view for the entity, limited to enabled control units in the
     * entity's control view, by joining bos_org to its structure rows.
     */
    public static List<Long> queryHasViewPermOrg(final IFormView view, final String entity) {

        String appId = null;
        // 从view中获取当前的应用编码
        final String appNumber = view.getFormShowParameter().getAppId();
        // A blank app number leaves appId null, and null is passed on to the permission query as
        // it is.
        if (StringUtils.isNotBlank(appNumber)) {
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (final Exception e) {
                // If resolving the app fails, the app id from the entity metadata is used instead.
                logger.error("查询有查看权的组织时，获取当前应用ID失败...", e);
                final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
                appId = entityType.getAppId();
            }
        }
        long userId = RequestContext.get().getCurrUserId();

        // 构建出包含所有有权限组织的结构
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, QUERY_PERM);

        if (result == null) {
            return Collections.emptyList();
        }

        // 获取业务视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Falls back to view 16 when the entity has no control view.
        Long viewId = null == ctrlView ? 16L : ctrlView.getLong("id");

        QFilter structureFilter = new QFilter("structure.view.id", "=", viewId);
        structureFilter.and(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
        structureFilter.and("structure.viewenable", "=", Boolean.TRUE);

        List<QFilter> filters = new ArrayList<>(4);
        // join 查询必须加上这个
        filters.add(QFilter.join("id", "structure.vieworg"));
        filters.add(structureFilter);

        // 含全组织权限，则业务视图下的所有可管控组织可用
        if (!result.hasAllOrgPerm()) {
            // Without permission on all orgs, the ids are limited to the permitted list; otherwise
            // the view and control-unit conditions decide alone.
            filters.add(new QFilter("id", "in", result.getHasPermOrgs()));
        }

        // 扩展过滤条件
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        if (baseDataCtrlPlugin != null) {
            QFilter extendOrgFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (null != extendOrgFilter) {
                filters.add(extendOrgFilter);
            }

        }

        List<Long> orgIds = new ArrayList<>(10);
        try (DataSet ds = ORM.create().queryDataSet(BaseDataCtrlAdapter.class.getName(), "bos_org", "id",
            filters.toArray(new QFilter[0]));) {
            for (Row row : ds) {
                Long orgId = row.getLong("id");
                if (null != orgId) {
                    orgIds.add(orgId);
                }
            }
        }
        return orgIds;
    }
}
