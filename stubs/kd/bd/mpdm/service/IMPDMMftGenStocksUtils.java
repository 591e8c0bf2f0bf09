// Stand-in replacement for the remote service bd/mpdm IMPDMMftGenStocksUtils (component-list generation).
package kd.bd.mpdm.service;

import java.util.Collections;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Generates the component lists of a work order after it changed.
 */
public class IMPDMMftGenStocksUtils {

    /**
     * Brings the order's component lists (stockEntity) in line with its rows, as CreateStockUtils
     * works them out: new lists saved, existing ones refreshed, those of removed rows deleted.
     */
    public void genStocksNew(DynamicObject order, String operation, String stockEntity) {
        OrderBaseData data = CreateStockUtils.getStocks(Collections.singletonList(order), operation, stockEntity);
        if (!data.getSaveStocks().isEmpty()) {
            SaveServiceHelper.save(data.getSaveStocks().toArray(new DynamicObject[0]));
        }
        if (!data.getUpdateStocks().isEmpty()) {
            SaveServiceHelper.update(data.getUpdateStocks().toArray(new DynamicObject[0]));
        }
        if (!data.getDeleteOrderEntryIds().isEmpty()) {
            DeleteServiceHelper.delete(stockEntity,
                new QFilter[] {new QFilter("orderentryid", "in", data.getDeleteOrderEntryIds())});
        }
    }
}
