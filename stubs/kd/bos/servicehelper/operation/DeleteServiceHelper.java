// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Query;
import kd.bos.store.Store;

/** Deletes records (no plug-ins). */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject obj : Query.records(entity, filters)) {
            Store.delete(entity, obj.getPkValue());
            n++;
        }
        return n;
    }
}
