// Stand-in for the host platform's ServiceFactory, written from its callers.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;

/**
 * Hands out the platform services by their interface.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = Map.of(PermissionService.class, new DataRuleService());

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        return type.cast(service);
    }

    /**
     * Data rules are rows of t_perm_datarule (user, entity, permission item, rule). The rule text is
     * a QFilter.of expression; several rules of one user all apply (and).
     */
    private static class DataRuleService implements PermissionService {

        @Override
        public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
                List<Long> orgIds) {
            List<String> rules = DB.query(DBRoute.of("sys"),
                    "select frule from t_perm_datarule where fuserid = ? and fentity = ? and fpermitem = ?",
                    new Object[]{userId, entityNum, permItemId}, rs -> {
                        List<String> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getString(1));
                        }
                        return list;
                    });
            QFilter filter = null;
            for (String rule : rules) {
                if (rule != null && !rule.isBlank()) {
                    filter = filter == null ? QFilter.of(rule) : filter.and(QFilter.of(rule));
                }
            }
            return filter;
        }
    }
}
