package kd.mmc.pom.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.botp.BotpRowLinkUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 行关联修复工具：按源单行号重建目标单分录的行关联
 */
public class RowLinkUtils {

    /**
     * Rebuilds the row links of the target bill's entry rows that come from the given source bill:
     * each such row is linked to the source entry row whose seq equals the row's srcRowSeqField,
     * both in its "<entry>_lk" rows (stableid, sbillid, sid) and in the link tables. Rows of another
     * source bill (their srcbillno differs) and rows whose seq finds no source row are left as they are.
     */
    public static void fixRowLink(String targetEntity, String targetEntryKey, String srcEntity, String srcEntryKey,
        String srcRowSeqField, Object targetBillId, String srcBillNo) {
        DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(targetBillId, targetEntity);
        // This load only finds the bill id by its number. The full bill with its entries is loaded
        // below.
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcEntity, "id",
            new QFilter[] {new QFilter("billno", "=", srcBillNo)});
        // If either the target or the source bill is missing, nothing is changed.
        if (targetBill == null || srcBill == null) {
            return;
        }
        srcBill = BusinessDataServiceHelper.loadSingle(srcBill.getPkValue(), srcEntity);
        Map<String, DynamicObject> srcRows = new HashMap<>(16);
        for (DynamicObject srcRow : srcBill.getDynamicObjectCollection(srcEntryKey)) {
            // Keyed by seq as text, because srcRowSeqField is read as a string below. If seq
            // values repeat, the last row wins.
            srcRows.put(srcRow.getString("seq"), srcRow);
        }
        Long srcTableId = ConvertMetaServiceHelper.loadTableDefine(srcEntity, srcEntryKey).getTableId();
        List<Map<String, Object>> links = new ArrayList<>(16);
        for (DynamicObject row : targetBill.getDynamicObjectCollection(targetEntryKey)) {
            String rowSrcBillNo = row.getString("srcbillno");
            DynamicObject srcRow = srcRows.get(row.getString(srcRowSeqField));
            // A row with a blank srcbillno is still relinked; only a different, non-blank bill
            // number skips it.
            if (srcRow == null || (StringUtils.isNotBlank(rowSrcBillNo) && !rowSrcBillNo.equals(srcBillNo))) {
                continue;
            }
            DynamicObjectCollection linkRows = row.getDynamicObjectCollection(targetEntryKey + "_lk");
            // All existing links of the row are replaced by exactly one link to the matched source
            // row.
            linkRows.clear();
            DynamicObject linkRow = linkRows.addNew();
            linkRow.set("stableid", srcTableId);
            linkRow.set("sbillid", srcBill.getPkValue());
            linkRow.set("sid", srcRow.getPkValue());
            Map<String, Object> link = new HashMap<>(8);
            link.put("tbillid", targetBill.getPkValue());
            link.put("tbillentryid", row.getPkValue());
            link.put("tseq", row.get("seq"));
            link.put("sbillid", srcBill.getPkValue());
            link.put("sbillentryid", srcRow.getPkValue());
            links.add(link);
        }
        // Nothing is saved and no link tables are touched when no row matched.
        if (!links.isEmpty()) {
            SaveServiceHelper.update(new DynamicObject[] {targetBill});
            BotpRowLinkUtils.batchFixRowLinkDB(targetEntity, targetEntryKey, srcEntity, srcEntryKey, links);
        }
    }
}
