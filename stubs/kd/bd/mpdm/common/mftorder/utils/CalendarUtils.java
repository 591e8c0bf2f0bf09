// Stand-in replacement for the other application's library (kd.bd.mpdm): working-day calendar of an org.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An org's calendar: Monday to Friday are working days, except the dates listed as holidays (entity
 * mpdm_holiday: org, holiday) for that org.
 */
public class CalendarUtils {

    /**
     * The given date itself when it is a working day; otherwise the same time on the next working day.
     */
    public static Date getRecentleWorkDate(DynamicObject org, Date date) {
        if (date == null) {
            return null;
        }
        Set<String> holidays = new HashSet<>();
        if (org != null) {
            QFilter filter = new QFilter("org", "=", org.getPkValue());
            for (DynamicObject holiday : BusinessDataServiceHelper.load("mpdm_holiday", "org,holiday", filter.toArray())) {
                if (holiday.getDate("holiday") != null) {
                    holidays.add(dayKey(holiday.getDate("holiday")));
                }
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        boolean moved = false;
        while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                || holidays.contains(dayKey(cal.getTime()))) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            moved = true;
        }
        return moved ? cal.getTime() : date;
    }

    private static String dayKey(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.DAY_OF_YEAR);
    }
}
