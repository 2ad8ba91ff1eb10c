// Stand-in for the host platform's AbstractBaseDataService, written from its callers.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public abstract class AbstractBaseDataService {

    /** The long value of a property: a reference's pk or a raw number; 0L when there is none. */
    public static Long getLongPropertyFromDynamicObject(DynamicObject obj, String prop) {
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isBlank()) {
            return Long.valueOf(((String) value).trim());
        }
        return 0L;
    }

    // Shared plumbing of the base data services: the type's table, route and plain SQL with ? parameters.

    static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    static DBRoute route(String entity) {
        return DBRoute.of(type(entity).getDBRouteKey());
    }

    static String table(String entity) {
        return type(entity).getAlias();
    }

    /** " and <status column> = 'C'" when the type keeps an audit status in the database, else "". */
    static String auditedSql(String entity) {
        MainEntityType t = type(entity);
        if (t instanceof BillEntityType) {
            String status = ((BillEntityType) t).getBillStatus();
            if (status != null && !status.isBlank() && !t.getProperty(status).isDbIgnore()) {
                return " and " + t.getProperty(status).getAlias() + " = 'C'";
            }
        }
        return "";
    }

    /** "?,?,?" for n values. */
    static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** The parameters in order, collections flattened. */
    static Object[] args(Object... parts) {
        List<Object> list = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof Collection) {
                list.addAll((Collection<?>) part);
            } else {
                list.add(part);
            }
        }
        return list.toArray();
    }

    /** The first column of every row, as Longs. */
    static List<Long> longs(String entity, String sql, Object... params) {
        return DB.query(route(entity), sql, args(params), rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }

    /** Every row as an array of its columns. */
    static List<Object[]> rows(String entity, String sql, Object... params) {
        return DB.query(route(entity), sql, args(params), rs -> {
            List<Object[]> list = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                list.add(row);
            }
            return list;
        });
    }

    static void execute(String entity, String sql, Object... params) {
        DB.execute(route(entity), sql, args(params));
    }

    /** Inserts the rows whose first two values (fdataid, fuseorgid) are not in the table yet. */
    static void insertMissing(String entity, String table, String columns, List<Object[]> rows) {
        List<Object[]> missing = new ArrayList<>();
        for (Object[] row : rows) {
            boolean there = !longs(entity, "select fdataid from " + table + " where fdataid = ? and fuseorgid = ?",
                    row[0], row[1]).isEmpty();
            if (!there && missing.stream().noneMatch(m -> m[0].equals(row[0]) && m[1].equals(row[1]))) {
                missing.add(row);
            }
        }
        if (!missing.isEmpty()) {
            DB.executeBatch(route(entity), "insert into " + table + "(" + columns + ") values ("
                    + marks(missing.get(0).length) + ")", missing);
        }
    }
}
