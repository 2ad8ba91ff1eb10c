// Stand-in for the host platform's DataMutex, written from its callers.
package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locks on single records, per lock group and entity, held in this JVM. Each held lock keeps its
 * info (e.g. who holds it).
 */
public class DataMutex {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The info of the lock on the record; null when it is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return LOCKS.get(entityKey + "/" + groupId + "/" + dataObjId);
    }
}
