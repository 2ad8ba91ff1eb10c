// Stand-in for the host platform's TX, written from its callers.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * Transactions on the thread's connection: every kind opens one if none is open and joins it
 * otherwise.
 */
public class TX {

    private static final class State {
        private final Connection conn;
        private int depth;
        private boolean rollback;

        private State(Connection conn) {
            this.conn = conn;
        }
    }

    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        State state = CURRENT.get();
        if (state == null) {
            Connection conn = DB.openConnection();
            try {
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            state = new State(conn);
            CURRENT.set(state);
        }
        state.depth++;
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        // This stub joins the thread's open transaction here, unlike the platform's requiresNew,
        // which starts a separate transaction that commits or rolls back on its own.
        return required();
    }

    public static TXHandle beginRequired() {
        return required();
    }

    /**
     * The connection of the thread's open transaction, or null.
     */
    public static Connection currentConnection() {
        State state = CURRENT.get();
        return state == null ? null : state.conn;
    }

    static void markRollback() {
        State state = CURRENT.get();
        if (state != null) {
            state.rollback = true;
        }
    }

    static void leave() {
        State state = CURRENT.get();
        if (state == null || --state.depth > 0) {
            return;
        }
        CURRENT.remove();
        try (Connection conn = state.conn) {
            if (state.rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
