// Stand-in for the host platform's ID, written from its callers.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * New keys from one in-JVM sequence, far above any id of the demo data.
 */
public class ID {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId() {
        return SEQUENCE.incrementAndGet();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
