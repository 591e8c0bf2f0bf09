// Stand-in for the host platform (kd.bos): reads the conversion links back, a plain replacement, not the platform.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Finds the bills linked to given bills through t_botp_billtracker (written by ConvertServiceHelper.push). */
public class BFTrackerServiceHelper {
    private static final DBRoute SYS = new DBRoute("sys");

    private BFTrackerServiceHelper() {
    }

    /** Target entity number to the ids of the target bills (still in the store) pushed from the given bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntityNumber, Long[] srcBillIds) {
        Long srcTableId = ConvertMetaServiceHelper.loadMainTableDefine(srcEntityNumber).getTableId();
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (Long billId : srcBillIds) {
            List<Object[]> rows = DB.query(SYS, "select fttableid, ftbillid from t_botp_billtracker where fstableid = ? and fsbillid = ?",
                    srcTableId, billId);
            for (Object[] row : rows) {
                TableDefine target = ConvertMetaServiceHelper.loadTableDefine(((Number) row[0]).longValue());
                Long targetId = ((Number) row[1]).longValue();
                if (QueryServiceHelper.exists(target.getEntityNumber(), new QFilter("id", "=", targetId).toArray())) {
                    result.computeIfAbsent(target.getEntityNumber(), k -> new HashSet<>()).add(targetId);
                }
            }
        }
        return result;
    }

    /** Target bill id to the links to its direct source bills. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String tgtEntityNumber, Long[] tgtBillIds) {
        Long tgtTableId = ConvertMetaServiceHelper.loadMainTableDefine(tgtEntityNumber).getTableId();
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (Long billId : tgtBillIds) {
            List<Object[]> rows = DB.query(SYS, "select fstableid from t_botp_billtracker where fttableid = ? and ftbillid = ?",
                    tgtTableId, billId);
            for (Object[] row : rows) {
                result.computeIfAbsent(billId, k -> new ArrayList<>()).add(new BFRow(new BFRowId(((Number) row[0]).longValue())));
            }
        }
        return result;
    }
}
