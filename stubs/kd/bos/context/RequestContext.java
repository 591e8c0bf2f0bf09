// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.context;

import kd.bos.store.Store;

/** The current user and org, from the start's input. */
public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Store.currentUserId();
    }
}
