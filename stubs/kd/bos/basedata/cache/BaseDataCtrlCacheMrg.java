// Stand-in for the host platform's BaseDataCtrlCacheMrg, written from its callers.
package kd.bos.basedata.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-JVM store of the base data control caches, one map of text values per cache type. It is
 * shared with BaseDataCtrlCache. Entries do not expire.
 */
public class BaseDataCtrlCacheMrg {

    /** Value stored for a key that was looked up and has no data. */
    static final String NO_DATA = "DATA_LOADED";

    static final String BASEDATA_FILTER = "basedatafilter";

    static final String GLOBAL_SHARE = "hasglobalsharedata";

    private static final Map<String, Map<String, String>> STORE = new ConcurrentHashMap<>();

    private static final Map<String, String> LOCAL_CTRL = Collections.synchronizedMap(new HashMap<>());

    /** Strategy per type and creating org (key entity + "_" + org), or "DATA_LOADED". */
    public static Map<String, String> getLocalCtrlCache() {
        return LOCAL_CTRL;
    }

    /** Whether the cached value came from a stored entry (with data or the "no data" marker). */
    public static boolean isLoaded(String cachedValue) {
        return cachedValue != null;
    }

    /** Whether the cached value is data rather than the "no data" marker. */
    public static boolean isData(String cachedValue) {
        return cachedValue != null && !NO_DATA.equals(cachedValue);
    }

    public static String getType4BaseDataFilter() {
        return BASEDATA_FILTER;
    }

    public static String getType4HasGlobalShareData() {
        return GLOBAL_SHARE;
    }

    public static void clearCache(String type, String key) {
        type(type).remove(key);
    }

    /** Stores the value; the timeout (seconds) is not kept, entries stay until cleared. */
    public static void putCache(String type, String key, String value, int timeout) {
        put(type, key, value);
    }

    static String get(String type, String key) {
        return type(type).get(key);
    }

    /** Stores the value; null is stored as the "no data" marker. */
    static void put(String type, String key, String value) {
        type(type).put(key, value == null ? NO_DATA : value);
    }

    private static Map<String, String> type(String type) {
        return STORE.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
    }
}
