// Stand-in for the host platform's BaseDataServiceHelper, written from its callers.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.basedata.service.internal.BaseDataCtrlAdapter;
import kd.bos.basedata.service.internal.BaseDataOrgUseRangAdapter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Facade over the base data services. Where a project adapter holds the method, it is called; the
 * type's settings are read from its bd_bddefctrlstrtgy row.
 */
public class BaseDataServiceHelper {

    private static final String DEF_STRATEGY = "bd_bddefctrlstrtgy";

    /**
     * The type's control view (bos_org_viewschema: id, number, ...); null when the type has no
     * default strategy row or no view.
     */
    public static DynamicObject getCtrlview(String entity) {
        DynamicObject def = BusinessDataServiceHelper.loadSingleFromCache(DEF_STRATEGY, "ctrlview", byType(entity));
        return def == null ? null : def.getDynamicObject("ctrlview");
    }

    /** The org function whose orgs may use the type's records; null or empty for any org. */
    public static String getUseOrgFunc(String entity) {
        DynamicObject def = QueryServiceHelper.queryOne(DEF_STRATEGY, "useorgfunc", byType(entity));
        return def == null ? null : def.getString("useorgfunc");
    }

    /** Whether the entity is no base data that orgs keep own copies of; true for a type without a row. */
    public static boolean isNoneCustomEntity(String entity) {
        DynamicObject def = QueryServiceHelper.queryOne(DEF_STRATEGY, "nonecustom", byType(entity));
        return def == null || def.getBoolean("nonecustom");
    }

    public static String getMasterIdPropName(String entity) {
        return BaseDataCtrlAdapter.getMasterIdPropName(entity);
    }

    public static String getMasterIdFieldName(String entity) {
        return BaseDataCtrlAdapter.getMasterIdFieldName(entity);
    }

    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        return BaseDataCtrlAdapter.getBaseDataCtrlPlugin(entity);
    }

    public static List<Long> getHasCtrlQueryPermOrgIds(Long userId, String entityId, String appId) {
        return BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(userId, entityId, appId);
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter,
            String selectFields) {
        return BaseDataOrgUseRangAdapter.queryBaseDataFromCache(entity, orgId, filter, selectFields);
    }

    private static QFilter[] byType(String entity) {
        return new QFilter[]{new QFilter("basedataid", "=", entity)};
    }
}
