// Stand-in for the host platform's DataMutex, written from its callers.
package kd.bos.mutex;

import java.util.Collections;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Locks on single records, per lock group and entity. Other parts of the host hold them; here they
 * are rows of t_mutex_datalock, each with the info of who holds it.
 */
public class DataMutex {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The info of the lock on the record; null when it is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return DB.query(DBRoute.of("sys"),
                "select fholder from t_mutex_datalock where fentity = ? and fgroupid = ? and fdataid = ?",
                new Object[] {entityKey, groupId, dataObjId},
                rs -> rs.next() ? Collections.singletonMap("holder", rs.getString(1)) : null);
    }
}
