// Stand-in replacement for the remote inventory service (scmc/im MdcBackFlushUpdateBFStatusService).
package kd.scmc.im.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Updates the backflush status ("backflushstatus") of report summary rows. The report operation calls it
 * inside its transaction, before its own status is stored: a report still audited (billstatus C) is
 * being unaudited, so its rows go back to "A" (not backflushed); any other report is being audited,
 * so its rows become "B" (backflushed).
 */
public class MdcBackFlushUpdateBFStatusService {

    public Object updateBFStatusByEntryId(List<Object> entryIds, String entityName) {
        List<Object> updated = new ArrayList<>();
        if (entryIds == null || entryIds.isEmpty()) {
            return updated;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "billstatus,sumentry.backflushstatus",
                new QFilter[] {new QFilter("sumentry.id", "in", entryIds)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String status = "C".equals(bill.getString("billstatus")) ? "A" : "B";
            for (DynamicObject row : bill.getDynamicObjectCollection("sumentry")) {
                if (containsId(entryIds, row.getPkValue())) {
                    row.set("backflushstatus", status);
                    updated.add(row.getPkValue());
                }
            }
            changed.add(bill);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
        return updated;
    }

    private static boolean containsId(List<Object> ids, Object pk) {
        for (Object id : ids) {
            if (id != null && pk != null && id.toString().equals(pk.toString())) {
                return true;
            }
        }
        return false;
    }
}
