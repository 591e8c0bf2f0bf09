// Stand-in replacement for the other application's library (kd.bd.mpdm): book date of a new inventory bill.
package kd.bd.mpdm.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Sets a new bill's bookdate from its business date (biztime, today when empty) and its org's closing date.
 */
public class CloseDateHelper {

    public static void initBookDate(String entityNumber, DynamicObject bill, MainEntityType srcType) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return;
        }
        Date bizDate = bill.getDate("biztime");
        bill.set("bookdate", DateChangeProHelper.getBookDate(bizDate == null ? new Date() : bizDate, org.getLong("id")));
    }
}
