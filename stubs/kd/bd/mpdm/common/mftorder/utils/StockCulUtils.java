// Stand-in replacement for the other application's library (kd.bd.mpdm): use and WIP qty of component lists.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Recalculates the use and WIP qty of the component lists (stock bills) of order lines.
 */
public class StockCulUtils {

    /**
     * For every stock bill of the given order lines (the stock bill entity of the order entity's family),
     * each row's use qty and then its WIP qty are computed again and stored.
     */
    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String orderEntity) {
        String stockEntity = EntityNameUtils.getEntityName(0, 1, orderEntity);
        if (orderEntryIds == null || orderEntryIds.isEmpty() || stockEntity == null) {
            return;
        }
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockEntity,
            "orderentryid,transactiontypeid,stockentry.baseqty,stockentry.useqty,stockentry.wipqty",
            new QFilter[] {new QFilter("orderentryid", "in", orderEntryIds)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject stock : stocks) {
            Long orderEntryId = stock.getLong("orderentryid");
            for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
                entry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(entry, orderEntryId,
                    stock.getDynamicObject("transactiontypeid"), orderEntity));
                entry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(entry));
            }
            changed.add(stock);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
