// Stand-in replacement for the other application's library (kd.bd.mpdm): named locks over the host's DLock.
package kd.bd.mpdm.common.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

/**
 * Business locks: made by key, tried, released.
 */
public class MmcLockHelper {

    /** One lock a key, keyed by the lock key; the locks are not taken yet. */
    public static Map<String, DLock> createDLocks(Set<String> lockKeys, boolean reentrant) {
        Map<String, DLock> locks = new LinkedHashMap<>();
        if (lockKeys == null) {
            return locks;
        }
        for (String key : lockKeys) {
            locks.put(key, DLock.create(key));
        }
        return locks;
    }

    /** Tries each lock, waiting up to waitMillis; gives the ones taken, keyed by lock key. */
    public static Map<String, DLock> tryDLocks(Map<String, DLock> locks, long waitMillis) {
        Map<String, DLock> taken = new LinkedHashMap<>();
        if (locks == null) {
            return taken;
        }
        for (Map.Entry<String, DLock> e : locks.entrySet()) {
            if (e.getValue().tryLock(waitMillis)) {
                taken.put(e.getKey(), e.getValue());
            }
        }
        return taken;
    }

    /** Releases the locks (those not taken are left as they are). */
    public static void unDLocks(List<DLock> locks) {
        if (locks == null) {
            return;
        }
        for (DLock lock : locks) {
            lock.unlock();
        }
    }
}
