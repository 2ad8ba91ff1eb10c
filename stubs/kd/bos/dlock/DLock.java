// Stand-in for the host platform's DLock, written from its callers.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock by key, held in this JVM. A key is held by at most one DLock at a time.
 */
public class DLock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;

    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock if it is free, without waiting. */
    public synchronized boolean tryLock() {
        if (!locked) {
            locked = HELD.add(key);
        }
        return locked;
    }

    public synchronized void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
