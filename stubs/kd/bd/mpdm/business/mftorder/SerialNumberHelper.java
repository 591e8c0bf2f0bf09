// Stand-in replacement for the other application's library (kd.bd.mpdm): the serial-number service of work orders.
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the serial numbers (bd_serialnumber) of the order rows whose material manages serial numbers
 * (materielinv.enableserial) in step with the order: submit creates one per unit of the row quantity
 * (status A), audit confirms them (B), unsubmit and unaudit release them (C).
 */
public class SerialNumberHelper {

    private static final String SN_ENTITY = "bd_serialnumber";

    public static void operateCallSNSerivce(DynamicObject[] bills, String opKey) {
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
                if (!isSerialManaged(row)) {
                    continue;
                }
                DynamicObject[] serials = BusinessDataServiceHelper.load(SN_ENTITY,
                        "id,number,status,material,srcbillid,srcbillno,srcentryid",
                        new QFilter[]{new QFilter("srcentryid", "=", row.getPkValue())});
                switch (opKey) {
                    case "submit":
                        changed.addAll(create(bill, row, serials));
                        break;
                    case "audit":
                        changed.addAll(setStatus(serials, "A", "B"));
                        break;
                    case "unsubmit":
                    case "unaudit":
                        changed.addAll(setStatus(serials, null, "C"));
                        break;
                    default:
                        break;
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** Whether the row's material manages serial numbers. */
    public static boolean isSerialManaged(DynamicObject row) {
        DynamicObject materielinv = row.getDynamicObject("materielinv");
        return materielinv != null && materielinv.getBoolean("enableserial");
    }

    /** Reuses the row's serial numbers and adds new ones until there is one per unit of the quantity. */
    private static List<DynamicObject> create(DynamicObject bill, DynamicObject row, DynamicObject[] serials) {
        List<DynamicObject> result = new ArrayList<>(16);
        BigDecimal qty = row.getBigDecimal("qty");
        int need = qty == null ? 0 : qty.intValue();
        for (DynamicObject serial : serials) {
            if (need <= 0) {
                break;
            }
            if (!"A".equals(serial.getString("status"))) {
                serial.set("status", "A");
                result.add(serial);
            }
            need--;
        }
        int next = serials.length + 1;
        for (; need > 0; need--, next++) {
            DynamicObject serial = BusinessDataServiceHelper.newDynamicObject(SN_ENTITY);
            serial.set("number", String.format("%s-%d-%03d", bill.getString("billno"), row.getInt("seq"), next));
            serial.set("material", row.get("material"));
            serial.set("srcbillid", bill.getPkValue());
            serial.set("srcbillno", bill.getString("billno"));
            serial.set("srcentryid", row.getPkValue());
            serial.set("status", "A");
            result.add(serial);
        }
        return result;
    }

    /** Moves the serial numbers in status from (any when null) to status to. */
    private static List<DynamicObject> setStatus(DynamicObject[] serials, String from, String to) {
        List<DynamicObject> result = new ArrayList<>(16);
        for (DynamicObject serial : serials) {
            String status = serial.getString("status");
            if ((from == null || from.equals(status)) && !to.equals(status)) {
                serial.set("status", to);
                result.add(serial);
            }
        }
        return result;
    }
}
