// Stand-in for the host platform's BDCtrlLogHelper, written from its callers.
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class BDCtrlLogHelper {

    /** Per-thread log context; key "source" holds the operation source. */
    public static final ThreadLocal<Map<String, Object>> THREAD_LOCAL = new ThreadLocal<>();

    public static void setLogSourceType(BDCtrlOperateSource source) {
        Map<String, Object> map = THREAD_LOCAL.get();
        if (map == null) {
            map = new HashMap<>();
            THREAD_LOCAL.set(map);
        }
        map.put("source", source);
    }

    /** One t_bd_ctrllog row per source record: "fail" with the message when it failed, else "success". */
    public static void saveIndividualizeLog(String entity, List<Long> oldDataIds, Long useOrgId,
            Map<Long, String> failedDetail) {
        List<Object[]> rows = new ArrayList<>(oldDataIds.size());
        for (Long dataId : oldDataIds) {
            String msg = failedDetail == null ? null : failedDetail.get(dataId);
            rows.add(new Object[] {ID.genLongId(), entity, dataId, useOrgId, msg == null ? "success" : "fail", msg});
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.basedata,
                    "insert into t_bd_ctrllog(fid, fentity, fdataid, forgid, fresult, fmessage) values (?, ?, ?, ?, ?, ?)",
                    rows);
        }
    }
}
