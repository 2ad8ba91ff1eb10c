// Stand-in for the host platform's PermissionServiceHelper, written from its callers.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Permissions are rows of t_perm_userperm (user, entity, permission item, org); org 0 stands for
 * all orgs.
 */
public class PermissionServiceHelper {

    /**
     * The orgs the user holds the permission item in on the entity; null when the user has no row
     * for it at all.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = DB.query(DBRoute.of("sys"),
                "select distinct forgid from t_perm_userperm where fuserid = ? and fentity = ? and fpermitem = ?"
                        + " order by forgid",
                new Object[]{userId, entityNum, permItemId}, rs -> {
                    List<Long> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getLong(1));
                    }
                    return list;
                });
        if (orgIds.isEmpty()) {
            return null;
        }
        boolean all = orgIds.remove(Long.valueOf(0L));
        return new HasPermOrgResult(all, orgIds);
    }
}
