// Stand-in for the host platform's BaseDataCtrlCache, written from its callers.
package kd.bos.basedata.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Named caches of the base data control, kept in BaseDataCtrlCacheMrg's in-JVM store. Flags are
 * stored as "true"/"false"; a missing flag reads as null (unknown). Keys are entity + orgId where
 * an org is involved.
 */
public class BaseDataCtrlCache {

    private static final String CTRL_PLUGIN = "ctrlplugin";

    private static final String HAS_USE_RANGE = "hasuserange";

    private static final String USE_RANGE = "userange";

    private static final String HAS_INDIVIDUAL = "hasindividualdata";

    public static String getBaseDataCtrlPlugin(String entityType) {
        return BaseDataCtrlCacheMrg.get(CTRL_PLUGIN, entityType);
    }

    public static void updateBaseDataCtrlPlugin(String entityType, String pluginClassOrMarker) {
        BaseDataCtrlCacheMrg.put(CTRL_PLUGIN, entityType, pluginClassOrMarker);
    }

    /** The cached base data filter (serialized QFilter or the "no data" marker); null if not loaded. */
    public static String getBaseDataFilter(String key) {
        return BaseDataCtrlCacheMrg.get(BaseDataCtrlCacheMrg.BASEDATA_FILTER, key);
    }

    /** Stores a serialized filter; null stores "loaded, no filter". */
    public static void updateBaseDataFilter(String key, String serializedFilter) {
        BaseDataCtrlCacheMrg.put(BaseDataCtrlCacheMrg.BASEDATA_FILTER, key, serializedFilter);
    }

    public static void clearBaseDataFilter(String entity, Set<Long> orgIds) {
        for (Long orgId : orgIds) {
            BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.BASEDATA_FILTER, entity + orgId);
        }
    }

    public static Boolean hasGlobalShareData(String entity) {
        return flag(BaseDataCtrlCacheMrg.GLOBAL_SHARE, entity);
    }

    public static Boolean isHasBaseDataUseRange(String entity, Long orgId) {
        return flag(HAS_USE_RANGE, entity + orgId);
    }

    /** The cached flags of those orgs that have one. */
    public static Map<Long, Boolean> isHasBaseDataUseRangeBatch(String entity, List<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Boolean flag = isHasBaseDataUseRange(entity, orgId);
            if (flag != null) {
                result.put(orgId, flag);
            }
        }
        return result;
    }

    public static void updateIsHasBaseDataUseRange(String entity, Long orgId, boolean hasData) {
        BaseDataCtrlCacheMrg.put(HAS_USE_RANGE, entity + orgId, String.valueOf(hasData));
    }

    public static void updateIsHasBaseDataUseRangeBatch(String entity, Map<Long, Boolean> orgFlags) {
        orgFlags.forEach((orgId, flag) -> updateIsHasBaseDataUseRange(entity, orgId, flag));
    }

    public static void cleanIsHasBaseDataUseRange(String entity, List<Long> orgIds) {
        for (Long orgId : orgIds) {
            BaseDataCtrlCacheMrg.clearCache(HAS_USE_RANGE, entity + orgId);
        }
    }

    /** Marks the use range of orgs as refreshed (keys entity + orgId). */
    public static void updateBaseDataUseRangeBatch(Map<String, String> keyToValue) {
        keyToValue.forEach((key, value) -> BaseDataCtrlCacheMrg.put(USE_RANGE, key, value));
    }

    public static Boolean isHasIndividualData(String entity) {
        return flag(HAS_INDIVIDUAL, entity);
    }

    public static void updateIsHasIndividualData(String entity, boolean has) {
        BaseDataCtrlCacheMrg.put(HAS_INDIVIDUAL, entity, String.valueOf(has));
    }

    private static Boolean flag(String type, String key) {
        String value = BaseDataCtrlCacheMrg.get(type, key);
        return BaseDataCtrlCacheMrg.isData(value) ? Boolean.valueOf(value) : null;
    }
}
