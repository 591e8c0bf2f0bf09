// Stand-in replacement for the other application's library (kd.bd.mpdm): common work-order queries.
package kd.bd.mpdm.business.mftorder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Common work-order queries.
 */
public class OrderCommonService {

    /**
     * The work orders (with their entries) that hold any of the given entry ids.
     */
    public static DynamicObject[] queryManuBills(Set<Long> entryIds, String entityNumber) {
        if (entryIds == null || entryIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        return BusinessDataServiceHelper.load(entityNumber,
            "id,billno,org,treeentryentity.id,treeentryentity.pid,treeentryentity.beginbookdate", filter.toArray());
    }

    /**
     * The row that decides a change row's book date: its top parent row within the same change
     * bill (a co-product follows its main product), or the row itself when it has no parent there.
     */
    public static DynamicObject matchEntryInfo(DynamicObject entry, DynamicObjectCollection entries) {
        DynamicObject current = entry;
        for (int depth = 0; depth < entries.size(); depth++) {
            long pid = current.getLong("pid");
            DynamicObject parent = null;
            if (pid != 0L) {
                for (DynamicObject row : entries) {
                    if (row.getLong("id") == pid) {
                        parent = row;
                        break;
                    }
                }
            }
            if (parent == null) {
                break;
            }
            current = parent;
        }
        return current;
    }
}
