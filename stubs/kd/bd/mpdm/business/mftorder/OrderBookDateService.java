// Stand-in replacement for the other application's library (kd.bd.mpdm): book (start) dates of work-order rows.
package kd.bd.mpdm.business.mftorder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Book dates of work-order rows: the date from which a row counts as started in the books. A row
 * gets its begin book date from the change bill date, never earlier than its org's book start date
 * (the production app parameter "bookstartdate" of the org, "yyyy-MM-dd").
 */
public class OrderBookDateService {

    /**
     * Book start dates of the orders' production orgs, under "productOrgAndBookDateMap" (org id to
     * date); orgs without a start date are left out.
     */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> entryIds, DynamicObject[] manuBills) {
        Map<Long, Date> productOrgDates = new HashMap<>(4);
        if (manuBills != null) {
            for (DynamicObject bill : manuBills) {
                DynamicObject org = bill.getDynamicObject("org");
                if (org == null) {
                    continue;
                }
                Long orgId = Long.valueOf(org.getPkValue().toString());
                Date startDate = toDate(MPDMMftGenStocksUtils.getPmAppParameterMap(orgId, bill.getDataEntityType()
                    .getName()).get("bookstartdate"));
                if (startDate != null) {
                    productOrgDates.put(orgId, startDate);
                }
            }
        }
        Map<String, Map<Long, Date>> result = new HashMap<>(2);
        result.put("productOrgAndBookDateMap", productOrgDates);
        return result;
    }

    /**
     * A change row must fill a begin book date when it adds a row, or when its work-order row has
     * not started yet (no begin book date).
     */
    public static boolean isXbillFillBeginBookDate(DynamicObject matchEntry, DynamicObject[] manuBills) {
        if (matchEntry == null) {
            return false;
        }
        if ("A".equals(matchEntry.getString("changetype"))) {
            return true;
        }
        long srcEntryId = matchEntry.getLong("srcbillentryid");
        if (manuBills != null) {
            for (DynamicObject bill : manuBills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                    if (entry.getLong("id") == srcEntryId) {
                        return entry.getDate("beginbookdate") == null;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The book date of a change row: the business date (day only), moved up to the bill org's
     * production and inventory start dates, and to the two extra dates when they are to be compared.
     */
    public static Date queryBookDateWithCompare(DynamicObject xBill, DynamicObject matchEntry,
        Map<Long, Date> productOrgDates, Map<Long, Date> invOrgDates, Date bizDate, Date otherDate,
        boolean compareOtherDate, Date otherDate2, boolean compareOtherDate2) {
        Date bookDate = bizDate == null ? null : DateUtils.getShortDate(bizDate);
        DynamicObject org = xBill.getDynamicObject("org");
        if (org != null) {
            Long orgId = Long.valueOf(org.getPkValue().toString());
            bookDate = later(bookDate, productOrgDates == null ? null : productOrgDates.get(orgId));
            bookDate = later(bookDate, invOrgDates == null ? null : invOrgDates.get(orgId));
        }
        if (compareOtherDate) {
            bookDate = later(bookDate, otherDate);
        }
        if (compareOtherDate2) {
            bookDate = later(bookDate, otherDate2);
        }
        return bookDate;
    }

    /**
     * The begin book dates of the change rows' work-order rows, by change-row id, read from the
     * stored change bills (a row added by the change is found by its order and row seq).
     */
    public static Map<Long, Date> queryXbillEntryAndSrcBookDate(List<ExtendedDataEntity> rows, String srcEntity) {
        Map<Long, Date> result = new HashMap<>(16);
        Map<String, DynamicObject> orders = new HashMap<>(4);
        for (ExtendedDataEntity row : rows) {
            DynamicObject bill = row.getDataEntity();
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),
                bill.getDataEntityType().getName());
            if (stored == null) {
                continue;
            }
            for (DynamicObject xEntry : stored.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject srcEntry = findSrcEntry(xEntry, srcEntity, orders);
                if (srcEntry != null && srcEntry.getDate("beginbookdate") != null) {
                    result.put(xEntry.getLong("id"), srcEntry.getDate("beginbookdate"));
                }
            }
        }
        return result;
    }

    /**
     * The work-order row of a change row: by its source row id, else by its source order and row seq.
     */
    static DynamicObject findSrcEntry(DynamicObject xEntry, String srcEntity, Map<String, DynamicObject> orders) {
        String srcBillId = xEntry.getString("srcbillid");
        if (srcBillId == null || srcBillId.trim().isEmpty()) {
            return null;
        }
        DynamicObject order = orders.get(srcBillId);
        if (order == null) {
            order = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcBillId.trim()), srcEntity);
            if (order == null) {
                return null;
            }
            orders.put(srcBillId, order);
        }
        long srcEntryId = xEntry.getLong("srcbillentryid");
        int srcSeq = xEntry.getInt("srcbillentryseq");
        for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
            if (srcEntryId != 0L ? entry.getLong("id") == srcEntryId : entry.getInt("seq") == srcSeq) {
                return entry;
            }
        }
        return null;
    }

    private static Date later(Date a, Date b) {
        if (a == null) {
            return b;
        }
        return b != null && b.after(a) ? b : a;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString().trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("bookstartdate: " + value, e);
        }
    }
}
