// Stand-in replacement for the other application's library (kd.bd.mpdm): making work-order change logs effective.
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Work-order change logs.
 */
public class MftorderChangeLogUtils {

    /**
     * Makes the change bill's pending logs (changestatus "A") effective ("B"). Each log takes the
     * work-order row of its change row (rows added by the change now have one), and, when it has
     * no begin book date yet, the begin book date of that row from bookDates (by change-row id).
     */
    public static void updateChangeLog(DynamicObject xBill, Map<Long, Date> bookDates, String logEntity,
        String srcEntity) {
        QFilter filter = new QFilter("xbillid", "=", xBill.getPkValue());
        filter.and(new QFilter("changestatus", "=", "A"));
        DynamicObject[] logs = BusinessDataServiceHelper.load(logEntity,
            "xbillentryid,srcbillid,srcbillentryid,beginbookdate,changestatus", filter.toArray());
        if (logs.length == 0) {
            return;
        }
        Map<Long, DynamicObject> xEntries = new HashMap<>(16);
        for (DynamicObject xEntry : xBill.getDynamicObjectCollection("treeentryentity")) {
            xEntries.put(xEntry.getLong("id"), xEntry);
        }
        Map<String, DynamicObject> orders = new HashMap<>(4);
        for (DynamicObject log : logs) {
            long xEntryId = log.getLong("xbillentryid");
            DynamicObject xEntry = xEntries.get(xEntryId);
            if (xEntry != null) {
                DynamicObject srcEntry = OrderBookDateService.findSrcEntry(xEntry, srcEntity, orders);
                if (srcEntry != null) {
                    log.set("srcbillid", xEntry.getString("srcbillid"));
                    log.set("srcbillentryid", srcEntry.getPkValue());
                }
            }
            if (log.getDate("beginbookdate") == null && bookDates != null && bookDates.get(xEntryId) != null) {
                log.set("beginbookdate", bookDates.get(xEntryId));
            }
            log.set("changestatus", "B");
        }
        SaveServiceHelper.update(logs);
    }
}
