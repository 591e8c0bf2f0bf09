/*
 * Builds and saves one return or scrap bill of pom_stockreturnorder for each component list passed
 * in. Each bill gets one row per component list row, carrying that row's quantity summed over all
 * its allocations. All requested lists are loaded in one query and indexed with their rows by id.
 * Header and rows are then filled from the source, each bill is numbered through the code rule,
 * and all bills are saved in a single call at the end. The result map holds success and message;
 * fail fills both and is returned as soon as a list or row id is not found.
 */
package kd.mmc.pom.business.autopush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 组件清单自动下推退料单/报废单：按组件清单行及数量生成单据（pom_stockreturnorder，returntype 为 return 或 scrap）
 */
public class StockAutoPushReturnOder {

    private static final Log logger = LogFactory.getLog(StockAutoPushReturnOder.class);

    private static final String RETURN_ORDER = "pom_stockreturnorder";

    /**
     * 每个组件清单生成一张单据，每个组件清单行一行，数量为该行分配的合计数量。
     *
     * @param stockMap 组件清单id -> {组件清单行id -> 数量}
     * @param type     return 退料；scrap 报废
     * @return success（Boolean）、message（String，成功时为生成的单据编号）
     */
    public static Map<String, Object> autoPush(Map<Long, Set<Map<Long, BigDecimal>>> stockMap, String type) {
        Map<String, Object> result = new HashMap<>(4);
        // Sized to the number of component lists, because exactly one bill is built per key when
        // every lookup succeeds.
        List<DynamicObject> bills = new ArrayList<>(stockMap.size());
        List<String> billnos = new ArrayList<>(stockMap.size());
        // One query covers all keys. An id not found in the database gets no entry in stockById,
        // and the loop below turns that into a failure.
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "id,billno,org,orderid,orderentryid,stockentry.id",
                new QFilter[] {new QFilter("id", "in", stockMap.keySet())});
        Map<Long, DynamicObject> stockById = new HashMap<>(16);
        for (DynamicObject stock : stocks) {
            stockById.put((Long) stock.getPkValue(), stock);
        }
        // Read once, so every bill in the batch carries the same creator.
        long userId = UserServiceHelper.getCurrentUserId();
        for (Map.Entry<Long, Set<Map<Long, BigDecimal>>> stockQty : stockMap.entrySet()) {
            DynamicObject stock = stockById.get(stockQty.getKey());
            // Returning here leaves the bills built so far unsaved, because saving happens only
            // after the loop; a failed call therefore writes nothing.
            if (null == stock) {
                return fail(result, String.format(ResManager.loadKDString("组件清单（%s）不存在，下推失败。",
                        "StockAutoPushReturnOder_0", "mmc-pom-opplugin", new Object[0]), stockQty.getKey()));
            }
            // 同一组件清单行多次分配时合并数量
            Map<Long, BigDecimal> entryQty = new LinkedHashMap<>(16);
            // Quantities for the same row id are added. Example: {11: 2} and {11: 3, 12: 1} give
            // 11 → 5 and 12 → 1. The linked map keeps rows in order of first appearance.
            for (Map<Long, BigDecimal> qtyMap : stockQty.getValue()) {
                for (Map.Entry<Long, BigDecimal> qty : qtyMap.entrySet()) {
                    entryQty.merge(qty.getKey(), qty.getValue(), BigDecimal::add);
                }
            }
            // Indexes this list's rows by id so each merged row id is checked in constant time.
            Map<Long, DynamicObject> stockEntries = new HashMap<>(16);
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                stockEntries.put((Long) stockEntry.getPkValue(), stockEntry);
            }
            // A list whose merged map is empty still gets a bill, with a header and no rows.
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(RETURN_ORDER);
            bill.set("returntype", type);
            bill.set("org", stock.get("org"));
            bill.set("billstatus", "A");
            bill.set("billdate", TimeServiceHelper.now());
            bill.set("creator", userId);
            bill.set("createtime", TimeServiceHelper.now());
            bill.set("srcbillid", stock.getPkValue());
            bill.set("srcbillno", stock.getString("billno"));
            bill.set("orderid", stock.get("orderid"));
            bill.set("orderentryid", stock.get("orderentryid"));
            for (Map.Entry<Long, BigDecimal> qty : entryQty.entrySet()) {
                DynamicObject stockEntry = stockEntries.get(qty.getKey());
                // A row id that does not belong to this component list aborts the whole batch
                // before anything is saved, the same as a missing list.
                if (null == stockEntry) {
                    return fail(result, String.format(ResManager.loadKDString("组件清单（%1$s）不存在行（%2$s），下推失败。",
                            "StockAutoPushReturnOder_1", "mmc-pom-opplugin", new Object[0]), stock.getString("billno"), qty.getKey()));
                }
                DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
                row.set("srcbillentryid", qty.getKey());
                row.set("material", stockEntry.get("materialid"));
                row.set("processseq", stockEntry.get("processseq"));
                row.set("oprno", stockEntry.get("oprno"));
                row.set("configuredcode", stockEntry.get("entryconfiguredcode"));
                row.set("warehouseid", stockEntry.get("warehouseid"));
                row.set("location", stockEntry.get("location"));
                // Base quantity and quantity both take the merged value; no unit conversion
                // happens here.
                row.set("baseqty", qty.getValue());
                row.set("qty", qty.getValue());
            }
            // The org id as text is passed to the code rule as the numbering org; a list with no
            // org passes an empty string.
            String orgId = null == stock.getDynamicObject("org") ? "" : String.valueOf(stock.getDynamicObject("org").getPkValue());
            String billno = CodeRuleServiceHelper.getNumber(RETURN_ORDER, bill, orgId);
            bill.set("billno", billno);
            billnos.add(billno);
            bills.add(bill);
        }
        // All bills are persisted together in one save, after every number has been taken.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[bills.size()]));
        logger.info("StockAutoPushReturnOder autoPush " + type + " -> " + billnos);
        result.put("success", Boolean.TRUE);
        // On success the message is the bill numbers joined by commas, in stockMap's iteration
        // order.
        result.put("message", String.join(",", billnos));
        return result;
    }

    /**
     * Marks the shared result as failed with the given text and returns it, so callers can fail in
     * one statement.
     */
    private static Map<String, Object> fail(Map<String, Object> result, String message) {
        result.put("success", Boolean.FALSE);
        result.put("message", message);
        return result;
    }
}
