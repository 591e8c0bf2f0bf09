// Stand-in replacement for the other application's library (kd.bd.mpdm): builds the component lists of order rows.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Works out one component list (stock bill) per order row that has a BOM (pdm_mftbom, entry "entry":
 * entrymaterial, entryunit, entryqtynumerator, entryqtydenominator): a new list for a row that has none,
 * a refreshed list for a row that has one, and the rows whose list must go (row removed or BOM cleared).
 * Save and audit build the same lists, so the operation key does not change the result.
 */
public class CreateStockUtils {

    public static OrderBaseData getStocks(List<DynamicObject> orders, String opKey, String stockEntity) {
        List<DynamicObject> saveStocks = new ArrayList<>(16);
        List<DynamicObject> updateStocks = new ArrayList<>(16);
        Set<Long> deleteOrderEntryIds = new HashSet<>(16);
        Set<String> orderIds = new HashSet<>(16);
        for (DynamicObject order : orders) {
            orderIds.add(String.valueOf(order.getPkValue()));
        }
        Map<Long, DynamicObject> existing = new HashMap<>(16);
        for (DynamicObject stock : BusinessDataServiceHelper.load(stockEntity, "id,orderid,orderentryid,stockentry",
                new QFilter[]{new QFilter("orderid", "in", orderIds)})) {
            existing.put(stock.getLong("orderentryid"), stock);
        }
        Set<Long> rowIds = new HashSet<>(16);
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                Long rowId = (Long) row.getPkValue();
                rowIds.add(rowId);
                DynamicObject bom = row.getDynamicObject("bomid");
                DynamicObject stock = existing.get(rowId);
                if (bom == null) {
                    if (stock != null) {
                        deleteOrderEntryIds.add(rowId);
                    }
                    continue;
                }
                if (stock == null) {
                    stock = BusinessDataServiceHelper.newDynamicObject(stockEntity);
                    stock.set("billstatus", "A");
                    stock.set("billno", order.getString("billno") + "-" + row.getInt("seq"));
                    saveStocks.add(stock);
                } else {
                    updateStocks.add(stock);
                }
                fill(stock, order, row, bom);
            }
        }
        for (Long rowId : existing.keySet()) {
            if (!rowIds.contains(rowId)) {
                deleteOrderEntryIds.add(rowId);
            }
        }
        return new OrderBaseData(saveStocks, updateStocks, deleteOrderEntryIds);
    }

    /**
     * Header from the order row, one component row per BOM row, quantity = row base quantity x numerator / denominator.
     * A list's row of the same material is kept (id, issue settings) with only these figures refreshed; a new row
     * gets the plain issue settings (no backflush, issued, over-issue controlled, supplied by the order's org).
     */
    private static void fill(DynamicObject stock, DynamicObject order, DynamicObject row, DynamicObject bom) {
        stock.set("org", order.get("org"));
        stock.set("orderid", String.valueOf(order.getPkValue()));
        stock.set("orderno", order.getString("billno"));
        stock.set("orderentryid", row.getPkValue());
        stock.set("transactiontypeid", order.get("transactiontype"));
        stock.set("productid", row.get("material"));
        stock.set("bomid", bom);
        stock.set("qty", row.getBigDecimal("qty"));
        stock.set("baseqty", row.getBigDecimal("baseqty"));
        BigDecimal baseqty = row.getBigDecimal("baseqty").signum() == 0 ? row.getBigDecimal("qty") : row.getBigDecimal("baseqty");
        DynamicObjectCollection stockentry = stock.getDynamicObjectCollection("stockentry");
        Map<Object, DynamicObject> kept = new HashMap<>(16);
        for (DynamicObject stockRow : stockentry) {
            if (stockRow.getDynamicObject("materialid") != null) {
                kept.put(stockRow.getDynamicObject("materialid").getPkValue(), stockRow);
            }
        }
        stockentry.clear();
        int seq = 1;
        for (DynamicObject bomRow : bom.getDynamicObjectCollection("entry")) {
            BigDecimal numerator = bomRow.getBigDecimal("entryqtynumerator");
            BigDecimal denominator = bomRow.getBigDecimal("entryqtydenominator");
            if (denominator.signum() == 0) {
                denominator = BigDecimal.ONE;
            }
            DynamicObject material = bomRow.getDynamicObject("entrymaterial");
            DynamicObject stockRow = material == null ? null : kept.remove(material.getPkValue());
            if (stockRow != null) {
                stockentry.add(stockRow);
            } else {
                stockRow = stockentry.addNew();
                stockRow.set("materialid", material);
                stockRow.set("isbackflush", "A");
                stockRow.set("issuemode", "A");
                stockRow.set("overissuecontrl", "A");
                stockRow.set("supplyorgid", order.get("org"));
                stockRow.set("isstockallot", false);
            }
            stockRow.set("seq", seq++);
            stockRow.set("unitid", bomRow.get("entryunit"));
            stockRow.set("qtynumerator", numerator);
            stockRow.set("qtydenominator", denominator);
            stockRow.set("standqty", baseqty.multiply(numerator).divide(denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros());
            stockRow.set("demanddate", row.get("planbegintime"));
        }
    }
}
