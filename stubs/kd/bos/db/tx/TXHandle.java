// Stand-in for the host platform's TXHandle, written from its callers.
package kd.bos.db.tx;

/**
 * One level of the thread's transaction; the outermost close commits, or rolls back after
 * markRollback on any level.
 */
public class TXHandle implements AutoCloseable {

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.leave();
    }
}
