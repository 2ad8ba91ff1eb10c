// Stand-in for the host platform's CtrlStrategyConfigService, written from its callers.
package kd.bos.bd.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CtrlStrategyConfigService {

    /** The field rule rows of the type for the org; rows of org 0 apply to every org, the org's own win. */
    public BaseDataFieldRuleDTO getFieldRule(String entity, Long orgId) {
        Map<String, Boolean> update = new LinkedHashMap<>();
        boolean synAll = DB.query(DBRoute.basedata,
                "select fprop, fupdate, fsynall from t_bd_fieldrule where fbasedataid = ? and forgid in (0, ?) order by forgid",
                new Object[] {entity, orgId == null ? 0L : orgId}, rs -> {
                    boolean all = false;
                    while (rs.next()) {
                        update.put(rs.getString("fprop"), rs.getBoolean("fupdate"));
                        all |= rs.getBoolean("fsynall");
                    }
                    return all;
                });
        return new BaseDataFieldRuleDTO(update, synAll);
    }

    /** Entry name to its unique field, from t_bd_entryunique. */
    public Map<String, String> getEntryUniqueFieldConfig(String entity) {
        return DB.query(DBRoute.basedata, "select fentry, ffield from t_bd_entryunique where fbasedataid = ?",
                new Object[] {entity}, rs -> {
                    Map<String, String> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString("fentry"), rs.getString("ffield"));
                    }
                    return map;
                });
    }
}
