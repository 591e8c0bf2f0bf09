// Stand-in replacement for the other application's library (kd.bd.mpdm): order operation helpers.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Order operation helpers.
 */
public class OrderOpUtils {

    /**
     * Stores the new and refreshed component lists and deletes the lists of the given order rows.
     */
    public static void handleStock(String stockEntity, List<DynamicObject> saveStocks, List<DynamicObject> updateStocks,
            Set<Long> deleteOrderEntryIds, Log logger) {
        List<DynamicObject> stocks = new ArrayList<>(saveStocks);
        stocks.addAll(updateStocks);
        if (!stocks.isEmpty()) {
            SaveServiceHelper.save(stocks.toArray(new DynamicObject[0]));
        }
        if (!deleteOrderEntryIds.isEmpty()) {
            DeleteServiceHelper.delete(stockEntity, new QFilter[]{new QFilter("orderentryid", "in", deleteOrderEntryIds)});
        }
        logger.info(stockEntity + ": saved " + saveStocks.size() + ", updated " + updateStocks.size()
                + ", deleted for order rows " + deleteOrderEntryIds);
    }

    /**
     * Joins the messages of a failed operation result (its own message, then every error and
     * validation message) into one text.
     */
    public static String getErrDetail(OperationResult result) {
        StringBuilder detail = new StringBuilder();
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            detail.append(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String message = info.getMessage();
            if (message == null || message.isEmpty() || detail.indexOf(message) >= 0) {
                continue;
            }
            if (detail.length() > 0) {
                detail.append(' ');
            }
            detail.append(message);
        }
        return detail.toString();
    }
}
