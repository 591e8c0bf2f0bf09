// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.user;

import kd.bos.store.Store;

/** The current user, from the start's input. */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Store.currentUserId();
    }
}
