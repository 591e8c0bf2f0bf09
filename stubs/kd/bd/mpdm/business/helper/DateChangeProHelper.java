// Stand-in replacement for the other application's library (kd.bd.mpdm): book dates from the org's closing date.
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Book date of a business date in an org: the day itself while the org's books are open for it, else the first
 * day after the org's latest closing date (records of im_closeaccount: org, closedate).
 */
public class DateChangeProHelper {

    public static Date getBookDate(Date bizDate, Long orgId) {
        if (bizDate == null) {
            return null;
        }
        Date day = DateUtils.getShortDate(bizDate);
        Date closeDate = null;
        DynamicObject[] closes = BusinessDataServiceHelper.load("im_closeaccount", "org,closedate",
                new QFilter[] {new QFilter("org", "=", orgId)});
        for (DynamicObject close : closes) {
            Date d = close.getDate("closedate");
            if (d != null && (closeDate == null || d.after(closeDate))) {
                closeDate = DateUtils.getShortDate(d);
            }
        }
        if (closeDate == null || day.after(closeDate)) {
            return day;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(closeDate);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }
}
