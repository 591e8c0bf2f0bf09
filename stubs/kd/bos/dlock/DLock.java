// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

/** A lock by key, held in process. */
public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /**
     * Fails at once; the platform's DLock waits waitMillis.
     */
    public boolean tryLock(long waitMillis) {
        synchronized (HELD) {
            locked = locked || HELD.add(key);
            return locked;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
