// Stand-in for the host platform's DB, written from its callers.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;

/**
 * Runs SQL on the embedded H2 database that every route leads to. The URL comes from the system
 * property kd.db.url; the host schema runs when the database is first opened. Statements take part
 * in the thread's open transaction (see TX), or run on their own connection in auto-commit.
 */
public class DB {

    private static final String URL = System.getProperty("kd.db.url",
            "jdbc:h2:mem:bos;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");

    private static volatile boolean schemaLoaded;

    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    /**
     * Opens a new connection, running the host schema on the first open.
     */
    public static Connection openConnection() {
        try {
            Connection conn = DriverManager.getConnection(URL);
            if (!schemaLoaded) {
                synchronized (DB.class) {
                    if (!schemaLoaded) {
                        try (Statement st = conn.createStatement()) {
                            st.execute("RUNSCRIPT FROM 'classpath:bos-schema.sql'");
                        }
                        schemaLoaded = true;
                    }
                }
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T work(Work<T> work) {
        Connection txConn = TX.currentConnection();
        try {
            if (txConn != null) {
                return work.run(txConn);
            }
            try (Connection conn = openConnection()) {
                return work.run(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return work(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return work(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        // Each parameter set runs as its own executeUpdate. Outside a transaction each one commits
        // on its own connection, so the sets before a failing one stay written.
        for (Object[] params : paramsList) {
            execute(route, sql, params);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> labels = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[labels.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(labels, rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static long genLongId(String seqName) {
        return ID.genLongId();
    }
}
