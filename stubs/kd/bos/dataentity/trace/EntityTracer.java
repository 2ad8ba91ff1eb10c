// Stand-in for the host platform's EntityTracer, written from its callers.
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String method) {
        return new EntityTraceSpan();
    }
}
