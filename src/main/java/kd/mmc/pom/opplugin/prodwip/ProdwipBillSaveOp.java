/*
 * Writes a change log when production WIP bills are saved, one log per bill whose entry quantities
 * differ from the copy already in the database. Before the transaction's save runs,
 * beginOperationTransaction loads the stored copies of all bills in one query through
 * getStoredBillMap. getChangeLog then pairs each current entry with a stored entry by order number
 * and, where several share it, by key fields. Each changed entry becomes a log line that shows the
 * new quantities and marks every change as "old->new" with an arrow. All logs are saved together
 * in one batch.
 */
package kd.mmc.pom.opplugin.prodwip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ProdwipBillSaveOp extends AbstractOperationServicePlugIn
{
    private static final String FIELD_ORG = "org";
    private static final String FIELD_AUDITDATE = "auditdate";
    private static final String FIELD_WIPQTY = "wipqty";
    private static final String FIELD_CHECKQTY = "checkqty";
    private static final String FIELD_DIFFQTY = "diffqty";

    /**
     * Asks the platform to load the header and entry fields this plugin reads from the bills being
     * saved, so they are present on the data entities.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("billentry.wipqty");
        e.getFieldKeys().add("billentry.checkqty");
        e.getFieldKeys().add("billentry.diffqty");
        e.getFieldKeys().add("billentry.id");
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
        super.beginOperationTransaction(e);
        // These are the in-memory bills as submitted; the stored versions they are compared
        // against come from getStoredBillMap.
        DynamicObject[] prodwipBills = e.getDataEntities();
        List<DynamicObject> saveLogList = new ArrayList<DynamicObject>(16);
        // Loaded once for the whole batch so each bill needs only a map lookup rather than its own
        // query.
        Map<Long, DynamicObject> storedBillMap = getStoredBillMap(prodwipBills);
        for (int i = 0; i < prodwipBills.length; i++)
        {
            DynamicObject prodwipBill = prodwipBills[i];
            DynamicObjectCollection entryCol = prodwipBill.getDynamicObjectCollection("billentry");
            DynamicObject prodwipLog = getChangeLog(prodwipBill, entryCol, storedBillMap);
            // A null log means the bill had no stored copy or no entry whose quantities changed,
            // so nothing is written for it.
            if (null != prodwipLog)
            {
                saveLogList.add(prodwipLog);
            }
        }
        if (!saveLogList.isEmpty())
        {
            // One save call writes every collected log; when no bill changed, the save call is
            // made not at all.
            SaveServiceHelper.save(saveLogList.toArray(new DynamicObject[saveLogList.size()]));
        }
    }

    /**
     * Returns the first entry whose primary key equals stockEntryId, or null if none does; the
     * cast assumes entry keys are Long.
     */
    private DynamicObject getStockEntry(Long stockEntryId, DynamicObjectCollection srcEntrys)
    {
        for (int i = 0; i < srcEntrys.size(); i++)
        {
            DynamicObject srcEntry = srcEntrys.get(i);
            Long srcStockEntryId = (Long)srcEntry.getPkValue();
            if (srcStockEntryId.equals(stockEntryId))
            {
                return srcEntry;
            }
        }
        return null;
    }

    private static final String[] fields = {"orderno", "orderentryid", "orderid", "stockid", "stockentryid", "stockno",
            "materialmasterid", "childmasterid"};

    private DynamicObject getChangeLog(DynamicObject prodwipBill, DynamicObjectCollection entryCol,
        Map<Long, DynamicObject> storedBillMap)
    {
        // A bill with no stored row is not yet in the database, so there is nothing to compare
        // with and no log is built.
        DynamicObject storedBill = storedBillMap.get(prodwipBill.getPkValue());
        if (storedBill != null)
        {
            ORM orm = ORM.create();
            DynamicObject prodwipLog = orm.newDynamicObject("pom_prodwipbill_log");
            prodwipLog.set("org", prodwipBill.get("org"));
            prodwipLog.set("auditdate", prodwipBill.get("auditdate"));
            prodwipLog.set("srcbillid", prodwipBill.getPkValue());
            // Creator and modifier are both the current user, with one shared timestamp, since the
            // log is created and last modified in the same step.
            long currentUserId = UserServiceHelper.getCurrentUserId();
            Date date = new Date();
            prodwipLog.set("creator", Long.valueOf(currentUserId));
            prodwipLog.set("createtime", date);
            prodwipLog.set("modifier", Long.valueOf(currentUserId));
            prodwipLog.set("modifytime", date);
            DynamicObjectCollection logEntrys = prodwipLog.getDynamicObjectCollection("billentry");
            DynamicObjectCollection srcEntrys = storedBill.getDynamicObjectCollection("billentry");
            // group the stored entries by order number
            Map<String, List<DynamicObject>> srcEntryMap = new HashMap<String, List<DynamicObject>>();
            // Several stored entries can share an order number, so each key maps to a list that is
            // resolved later by key fields.
            srcEntrys.stream().forEach(t -> {
                String orderno = t.getString("orderno");
                if (srcEntryMap.containsKey(orderno))
                {
                    srcEntryMap.get(orderno).add(t);
                }
                else
                {
                    List<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>();
                    dynamicObjects.add(t);
                    srcEntryMap.put(orderno, dynamicObjects);
                }
            });
            for (int i = 0; i < entryCol.size(); i++)
            {
                DynamicObject billEntry = entryCol.get(i);
                // An entry with no stored match, such as a newly added line, is compared against
                // zeros, so any non-zero quantity on it counts as a change.
                DynamicObject srcEntry = getStockEntry(billEntry, srcEntryMap);
                BigDecimal useqtySrc = BigDecimal.ZERO;
                BigDecimal wipqtySrc = BigDecimal.ZERO;
                BigDecimal checkqtySrc = BigDecimal.ZERO;
                if (null != srcEntry)
                {
                    useqtySrc = srcEntry.getBigDecimal("useqty");
                    wipqtySrc = srcEntry.getBigDecimal("wipqty");
                    checkqtySrc = srcEntry.getBigDecimal("checkqty");
                }
                BigDecimal useqty = billEntry.getBigDecimal("useqty");
                BigDecimal wipqty = billEntry.getBigDecimal("wipqty");
                BigDecimal checkqty = billEntry.getBigDecimal("checkqty");

                // compareTo is used rather than equals, so 5 and 5.00 count as equal and are not
                // logged.
                if (useqtySrc.compareTo(useqty) != 0 || wipqtySrc.compareTo(wipqty) != 0
                    || checkqtySrc.compareTo(checkqty) != 0)
                {
                    DynamicObject addNew = logEntrys.addNew();
                    // The sequence is 1-based and gives the entry's position in the bill as saved,
                    // e.g. the third entry logs 3.
                    addNew.set("srcseq", Integer.valueOf(i + 1));
                    String colValue;
                    for (String field : fields)
                    {
                        addNew.set(field, billEntry.get(field));
                    }
                    // Every logged line first gets the plain new quantities; the blocks below
                    // overwrite only the fields that changed.
                    addNew.set("useqty", getBigDecimalStr(useqty));
                    addNew.set("wipqty", getBigDecimalStr(wipqty));
                    addNew.set("checkqty", getBigDecimalStr(checkqty));
                    if (useqtySrc.compareTo(useqty) != 0)
                    {
                        // With a stored 10 and a current 12, this builds "10->12" and the next
                        // branch appends " ↑"; a drop from 12 to 10 gets " ↓".
                        colValue = getBigDecimalStr(useqtySrc) + "->" + getBigDecimalStr(useqty);
                        if (useqtySrc.compareTo(useqty) < 0)
                        {
                            colValue = colValue + " ↑";
                        }
                        else if (useqtySrc.compareTo(useqty) > 0)
                        {
                            colValue = colValue + " ↓";
                        }
                        addNew.set("useqty", colValue);
                    }
                    if (wipqtySrc.compareTo(wipqty) != 0)
                    {
                        colValue = getBigDecimalStr(wipqtySrc) + "->" + getBigDecimalStr(wipqty);
                        if (wipqtySrc.compareTo(wipqty) < 0)
                        {
                            colValue = colValue + " ↑";
                        }
                        else if (wipqtySrc.compareTo(wipqty) > 0)
                        {
                            colValue = colValue + " ↓";
                        }
                        addNew.set("wipqty", colValue);
                    }
                    if (checkqtySrc.compareTo(checkqty) != 0)
                    {
                        colValue = getBigDecimalStr(checkqtySrc) + "->" + getBigDecimalStr(checkqty);
                        if (checkqtySrc.compareTo(checkqty) < 0)
                        {
                            colValue = colValue + " ↑";
                        }
                        else if (checkqtySrc.compareTo(checkqty) > 0)
                        {
                            colValue = colValue + " ↓";
                        }
                        addNew.set("checkqty", colValue);
                    }

                }
            }

            // Only bills with at least one changed entry return a log; otherwise falling through
            // to null lets the caller skip them.
            if (!logEntrys.isEmpty())
            {
                return prodwipLog;
            }
        }
        return null;
    }

    // finds the stored entry matching the given entry by order number and, if ambiguous, by its key fields
    private DynamicObject getStockEntry(DynamicObject billEntry, Map<String, List<DynamicObject>> srcEntryMap)
    {
        // Entries are grouped by order number first; an order number absent from the stored bill
        // yields null.
        String orderno = billEntry.getString("orderno");
        if (srcEntryMap.containsKey(orderno))
        {
            List<DynamicObject> dynamicObjects = srcEntryMap.get(orderno);
            // When only one stored entry carries this order number, it is taken without comparing
            // any other field.
            if (dynamicObjects.size() == 1)
            {
                return dynamicObjects.get(0);
            }
            // A missing reference is read as 0, so two entries that both lack a field still
            // compare equal on it.
            Long orderentryid = billEntry.getDynamicObject("orderentryid") == null ? Long.valueOf(0L)
                : (Long)billEntry.getDynamicObject("orderentryid").getPkValue();
            Long materialmasterid = billEntry.getDynamicObject("materialmasterid") == null ? Long.valueOf(0L)
                : (Long)billEntry.getDynamicObject("materialmasterid").getPkValue();
            Long childmasterid = billEntry.getDynamicObject("childmasterid") == null ? Long.valueOf(0L)
                : (Long)billEntry.getDynamicObject("childmasterid").getPkValue();
            Long entryconfigcode = billEntry.getDynamicObject("entryconfigcode") == null ? Long.valueOf(0L)
                : (Long)billEntry.getDynamicObject("entryconfigcode").getPkValue();
            Long childauxproperty = billEntry.getDynamicObject("childauxproperty") == null ? Long.valueOf(0L)
                : (Long)billEntry.getDynamicObject("childauxproperty").getPkValue();
            Long stockid = billEntry.getLong("stockid");

            // Returns the first stored entry on which all six keys match; if none matches every
            // key, the result is null and the entry is compared against zeros.
            for (DynamicObject dynamicObject : dynamicObjects)
            {
                Long srcOrderentryid = dynamicObject.getDynamicObject("orderentryid") == null ? Long.valueOf(0L)
                    : (Long)dynamicObject.getDynamicObject("orderentryid").getPkValue();
                Long srcMaterialmasterid = dynamicObject.getDynamicObject("materialmasterid") == null ? Long.valueOf(0L)
                    : (Long)dynamicObject.getDynamicObject("materialmasterid").getPkValue();
                Long srcChildmasterid = dynamicObject.getDynamicObject("childmasterid") == null ? Long.valueOf(0L)
                    : (Long)dynamicObject.getDynamicObject("childmasterid").getPkValue();
                Long srcEntryconfigcode = dynamicObject.getDynamicObject("entryconfigcode") == null ? Long.valueOf(0L)
                        : (Long)dynamicObject.getDynamicObject("entryconfigcode").getPkValue();
                Long srcChildauxproperty = dynamicObject.getDynamicObject("childauxproperty") == null ? Long.valueOf(0L)
                        : (Long)dynamicObject.getDynamicObject("childauxproperty").getPkValue();
                Long srcStockid = dynamicObject.getLong("stockid");
                if (orderentryid.equals(srcOrderentryid) && materialmasterid.equals(srcMaterialmasterid)
                    && childmasterid.equals(srcChildmasterid) && stockid.equals(srcStockid)
                    && entryconfigcode.equals(srcEntryconfigcode) &&childauxproperty.equals(srcChildauxproperty) )
                {
                    return dynamicObject;
                }

            }

        }
        return null;
    }

    private String getBigDecimalStr(BigDecimal qty)
    {
        String qtyStr = "0";
        // Zero is mapped straight to "0"; any other value drops trailing zeros and avoids exponent
        // notation, e.g. 2.500 gives "2.5" and 100.00 gives "100". The argument must not be null,
        // since compareTo throws on null.
        if (BigDecimal.ZERO.compareTo(qty) != 0)
        {
            qtyStr = qty.stripTrailingZeros().toPlainString();
        }
        return qtyStr;
    }

    private Map<Long, DynamicObject> getStoredBillMap(DynamicObject[] objs)
    {
        // The set collapses duplicate ids so the IN filter lists each bill once.
        Set<Long> billIdSet = new HashSet<Long>(16);
        for (DynamicObject obj : objs)
        {
            billIdSet.add((Long)obj.getPkValue());
        }
        Map<Long, DynamicObject> storedBillMap = new HashMap<Long, DynamicObject>(16);
        QFilter q = new QFilter("id", "in", billIdSet);
        // Reads the stored header and entry fields needed for matching and comparing, for every
        // bill in the batch in a single query.
        DynamicObject[] loads = BusinessDataServiceHelper.load("pom_prodwipbill",
            "org,auditdate,orderno,orderentryid,orderid,stockid,stockentryid,materialmasterid,childmasterid,materialunit,useqty,wipqty,checkqty,entryconfigcode,childauxproperty",
            new QFilter[] {q});

        for (DynamicObject load : loads)
        {
            // Keyed by primary key so getChangeLog can find each bill's stored copy from the
            // in-memory bill's key.
            storedBillMap.put((Long)load.getPkValue(), load);
        }
        return storedBillMap;
    }

}
