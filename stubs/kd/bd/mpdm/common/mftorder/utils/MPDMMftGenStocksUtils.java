// Stand-in replacement for the other application's library (kd.bd.mpdm): component-list (stock bill) helpers.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.Store;

/**
 * Helpers that build and refresh the component lists (stock bills) of work orders.
 */
public class MPDMMftGenStocksUtils {

    /** Operation-plan fields copied to a stock row: {plan operation field, stock row field}. */
    private static final String[][] OPR_FIELDS = {
        {"oprno", "oprno"},
        {"oprparent", "processseq"},
        {"oprworkcenter", "oprworkcenter"},
        {"machiningtype", "machiningtype"},
        {"outsupplier", "outsupplier"},
        {"workprocedureid", "workprocedureid"},
        {"operationdesc", "operationdesc"},
        {"workstation", "workstation"},
        {"beginworkbf", "beginworkbf"},
    };

    /**
     * The id of the form's default bill type (bos_billtype: billformid, status C = audited, enable 1 =
     * usable, isdefault); without a default the first audited usable one; 0 when there is none.
     */
    public static Long getDefalutBillType(String entityNumber) {
        QFilter filter = new QFilter("billformid", "=", entityNumber);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("bos_billtype", "id,isdefault", filter.toArray());
        Long result = 0L;
        for (DynamicObject billType : billTypes) {
            if (billType.getBoolean("isdefault")) {
                return (Long) billType.getPkValue();
            }
            if (result == 0L) {
                result = (Long) billType.getPkValue();
            }
        }
        return result;
    }

    /** The operation-plan fields the stock bills read. */
    public static String manftechSelectProperties() {
        StringBuilder sb = new StringBuilder("id,billno,billstatus,manufactureorderid,mftentryseq,oprentryentity,"
            + "oprentryentity.seq,oprentryentity.oprplanbegintime");
        for (String[] field : OPR_FIELDS) {
            sb.append(",oprentryentity.").append(field[0]);
        }
        return sb.toString();
    }

    /**
     * Copies the operation data of the plan's matching operation to the stock row: the operation with
     * the row's operation number (and process sequence, when the row has one); a row without an
     * operation number takes the plan's first operation. The demand date follows the operation's
     * planned begin time. No matching operation leaves the row unchanged.
     */
    public static void updateMftStockEntry(DynamicObject stockEntry, DynamicObject manftech) {
        DynamicObject opr = findOperation(stockEntry, manftech);
        if (opr == null) {
            return;
        }
        for (String[] field : OPR_FIELDS) {
            stockEntry.set(field[1], opr.get(field[0]));
        }
        if (opr.get("oprplanbegintime") != null) {
            stockEntry.set("demanddate", opr.get("oprplanbegintime"));
        }
    }

    /** The plan operation a stock row belongs to, or null. */
    private static DynamicObject findOperation(DynamicObject stockEntry, DynamicObject manftech) {
        DynamicObjectCollection oprs = manftech.getDynamicObjectCollection("oprentryentity");
        if (oprs.isEmpty()) {
            return null;
        }
        String oprno = text(stockEntry.get("oprno"));
        if (oprno.isEmpty()) {
            return oprs.get(0);
        }
        String processseq = text(stockEntry.get("processseq"));
        for (DynamicObject opr : oprs) {
            if (oprno.equals(text(opr.get("oprno")))
                && (processseq.isEmpty() || processseq.equals(text(opr.get("oprparent"))))) {
                return opr;
            }
        }
        return null;
    }

    /**
     * The production app parameters of an org: the start's global parameters (plain values), overlaid
     * with the map kept under the org id, if any. "ismftorderctrlbusexe" is always a Boolean (false unless set).
     */
    public static Map<String, Object> getPmAppParameterMap(Long orgId, String entityNumber) {
        Map<String, Object> result = new HashMap<>(16);
        for (Map.Entry<String, Object> e : Store.parameters().entrySet()) {
            if (!(e.getValue() instanceof Map)) {
                result.put(e.getKey(), e.getValue());
            }
        }
        Object orgParams = Store.parameters().get(String.valueOf(orgId));
        if (orgParams instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) orgParams).entrySet()) {
                result.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        result.put("ismftorderctrlbusexe", Boolean.valueOf(String.valueOf(result.get("ismftorderctrlbusexe"))));
        return result;
    }

    /**
     * Use qty of a component row: its planned base qty in the share the order line has reported,
     * baseqty x reportqty / qty of the order line (0 when the line is not found or has no qty).
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Long orderEntryId, DynamicObject transactionType,
            String orderEntity) {
        if (orderEntryId == null || orderEntryId == 0L) {
            return BigDecimal.ZERO;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, "treeentryentity.qty,treeentryentity.reportqty",
            new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntryId)});
        for (DynamicObject order : orders) {
            for (DynamicObject line : order.getDynamicObjectCollection("treeentryentity")) {
                BigDecimal qty = line.getBigDecimal("qty");
                if (orderEntryId.equals(line.getLong("id")) && qty != null && qty.signum() != 0) {
                    return stockEntry.getBigDecimal("baseqty").multiply(line.getBigDecimal("reportqty"))
                        .divide(qty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /** WIP qty of a component row: what was received less what was used, receivedbaseqty - useqty, not below 0. */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        return stockEntry.getBigDecimal("receivedbaseqty").subtract(stockEntry.getBigDecimal("useqty")).max(BigDecimal.ZERO);
    }

    private static String text(Object value) {
        return Objects.toString(value, "").trim();
    }
}
