// Stand-in replacement for the other application's library (kd.bd.mpdm): component-list change helpers.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Set;

/**
 * Helpers of the component-list change bills.
 */
public class StockChangeUtils {

    /**
     * The bare keys of the configured stockentry fields of a component-list change bill.
     */
    public static Set<String> getAllStockEentryFields(String entityNumber) {
        return ChangeConfigUtils.getAllEntryFields(entityNumber, "stockentry");
    }
}
