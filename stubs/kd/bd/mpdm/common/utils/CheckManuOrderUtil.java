// Stand-in replacement for the other application's library (kd.bd.mpdm): work-order checks on component lists.
package kd.bd.mpdm.common.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps component lists (stock bills) in step with their work order's operation plan.
 */
public class CheckManuOrderUtil {

    /**
     * Refreshes the rows of each stock bill whose order row has an operation plan: operation data
     * from the plan's operation, and an empty supply warehouse (and location) from that operation's
     * work centre.
     */
    public static void updateWareHouseManuStock(List<DynamicObject> stockBills, Map<Long, DynamicObject> planByOrderEntryId,
            Set<Long> orderEntryIdsWithPlan) {
        for (DynamicObject bill : stockBills) {
            DynamicObject orderEntry = bill.getDynamicObject("orderentryid");
            if (orderEntry == null || !orderEntryIdsWithPlan.contains(toLong(orderEntry.getPkValue()))) {
                continue;
            }
            DynamicObject plan = planByOrderEntryId.get(toLong(orderEntry.getPkValue()));
            for (DynamicObject entry : bill.getDynamicObjectCollection("stockentry")) {
                MPDMMftGenStocksUtils.updateMftStockEntry(entry, plan);
                DynamicObject workcenter = entry.getDynamicObject("oprworkcenter");
                if (workcenter != null && entry.getDynamicObject("warehouseid") == null
                        && workcenter.getDynamicObject("warehouse") != null) {
                    entry.set("warehouseid", workcenter.getDynamicObject("warehouse"));
                    if (entry.get("location") == null) {
                        entry.set("location", workcenter.getDynamicObject("location"));
                    }
                }
            }
        }
    }

    private static Long toLong(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
