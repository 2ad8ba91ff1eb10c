// Stand-in for the host platform's Log, written from its callers.
package kd.bos.logging;

public interface Log {

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String msg);

    void info(String msg);

    void debug(String msg);
}
