// Stand-in for the host platform's OrgServiceHelper, written from its callers.
package kd.bos.servicehelper.org;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgServiceHelper {

    /**
     * The boolean bos_org property that marks orgs of the function with this number (t_org_func),
     * e.g. '01' → 'isbizunit'; null when the function is unknown.
     */
    public static String getOrgBizPro(String orgFunc) {
        return DB.query(DBRoute.of("sys"), "select fproperty from t_org_func where fnumber = ?",
                new Object[]{orgFunc}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
