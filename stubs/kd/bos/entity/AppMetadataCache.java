// Stand-in for the host platform's AppMetadataCache, written from its callers.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * App metadata, read from t_meta_app (id, number).
 */
public class AppMetadataCache {

    /** An app; the stand-in keeps its id. */
    public static class AppInfo {

        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** The app with this number; throws for an unknown app. */
    public static AppInfo getAppInfo(String appNumber) {
        AppInfo app = DB.query(DBRoute.of("meta"), "select fid from t_meta_app where fnumber = ?",
                new Object[]{appNumber}, rs -> rs.next() ? new AppInfo(rs.getString(1)) : null);
        if (app == null) {
            throw new KDBizException("unknown app " + appNumber);
        }
        return app;
    }
}
