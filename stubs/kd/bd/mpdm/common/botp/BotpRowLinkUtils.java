// Stand-in replacement for the other application's library (kd.bd.mpdm): writes conversion row links straight to the link tables.
package kd.bd.mpdm.common.botp;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.store.Metadata;

/**
 * Links target rows to source rows without a conversion: each map gives the target bill and row (tbillid,
 * tbillentryid, tseq) and the source bill and row (sbillid, sbillentryid). The target row's earlier link to the
 * source entry is replaced in the row-link table t_&lt;target storage&gt;_tc, and the bill link is added to
 * t_botp_billtracker when missing. A map without a source bill is skipped.
 */
public class BotpRowLinkUtils {

    public static void batchFixRowLinkDB(String targetEntityNumber, String targetEntryKey, String srcEntityNumber,
            String srcEntryKey, List<Map<String, Object>> linkRows) {
        Long tTableId = ConvertMetaServiceHelper.loadTableDefine(targetEntityNumber, targetEntryKey).getTableId();
        Long sTableId = ConvertMetaServiceHelper.loadTableDefine(srcEntityNumber, srcEntryKey).getTableId();
        Long tMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(targetEntityNumber).getTableId();
        Long sMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(srcEntityNumber).getTableId();
        String rowTable = "t_" + Metadata.storage(targetEntityNumber) + "_tc";
        DBRoute route = new DBRoute("scm");
        DBRoute sysRoute = new DBRoute("sys");
        for (Map<String, Object> link : linkRows) {
            Object sBillId = link.get("sbillid");
            if (sBillId == null) {
                continue;
            }
            Object tBillId = link.get("tbillid");
            Object tRowId = link.get("tbillentryid");
            DB.execute(route, "delete from " + rowTable + " where fttableid = ? and ftbillid = ? and ftid = ? and fstableid = ?",
                    tTableId, tBillId, tRowId, sTableId);
            DB.execute(route, "insert into " + rowTable + " (fstableid, fsbillid, fsid, fttableid, ftbillid, ftid) values (?, ?, ?, ?, ?, ?)",
                    sTableId, sBillId, link.get("sbillentryid"), tTableId, tBillId, tRowId);
            if (DB.query(sysRoute, "select 1 from t_botp_billtracker where fstableid = ? and fsbillid = ? and fttableid = ? and ftbillid = ?",
                    sMainTableId, sBillId, tMainTableId, tBillId).isEmpty()) {
                DB.execute(sysRoute, "insert into t_botp_billtracker (fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?)",
                        sMainTableId, sBillId, tMainTableId, tBillId);
            }
        }
    }
}
