// Stand-in replacement for the other application's library (kd.bd.mpdm): what CreateStockUtils works out for a batch of orders.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The component lists to create, those to refresh, and the order rows whose component lists go away.
 */
public class OrderBaseData {

    private final List<DynamicObject> saveStocks;

    private final List<DynamicObject> updateStocks;

    private final Set<Long> deleteOrderEntryIds;

    public OrderBaseData(List<DynamicObject> saveStocks, List<DynamicObject> updateStocks, Set<Long> deleteOrderEntryIds) {
        this.saveStocks = saveStocks;
        this.updateStocks = updateStocks;
        this.deleteOrderEntryIds = deleteOrderEntryIds;
    }

    public List<DynamicObject> getSaveStocks() {
        return saveStocks;
    }

    public List<DynamicObject> getUpdateStocks() {
        return updateStocks;
    }

    public Set<Long> getDeleteOrderEntryIds() {
        return deleteOrderEntryIds;
    }
}
