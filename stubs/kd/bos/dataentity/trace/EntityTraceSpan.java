// Stand-in for the host platform's EntityTraceSpan, written from its callers.
package kd.bos.dataentity.trace;

/**
 * A trace span; the stand-in records nothing and is never real-time.
 */
public class EntityTraceSpan implements AutoCloseable {

    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String key, Object value) {
    }

    public void addTag(String key, String value) {
    }

    @Override
    public void close() {
    }
}
