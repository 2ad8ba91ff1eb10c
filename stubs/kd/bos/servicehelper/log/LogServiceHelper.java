// Stand-in for the host platform's LogServiceHelper, written from its callers.
package kd.bos.servicehelper.log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    /**
     * Stores the entries as rows of t_log_app.
     */
    public static void addBatchLog(List<AppLogInfo> logs) {
        List<Object[]> params = new ArrayList<>(logs.size());
        for (AppLogInfo log : logs) {
            params.add(new Object[]{ID.genLongId(), log.getUserID(), log.getBizObjID(), log.getBizAppID(),
                log.getOrgID(), log.getOpName(), log.getOpDescription(),
                log.getOpTime() == null ? null : new Timestamp(log.getOpTime().getTime())});
        }
        DB.executeBatch(DBRoute.of("log"), "insert into t_log_app (fid, fuserid, fbizobjid, fbizappid, forgid,"
                + " fopname, fopdesc, foptime) values (?, ?, ?, ?, ?, ?, ?, ?)", params);
    }
}
