// Stand-in for the host platform (kd.bos): conversion metadata, a plain replacement, not the platform.
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.TableDefine;

/** Table ids of the link tables: one per entity header (entity key = entity number) and per entry, given on first use. */
public class ConvertMetaServiceHelper {
    private static final DBRoute SYS = new DBRoute("sys");

    private ConvertMetaServiceHelper() {
    }

    public static TableDefine loadMainTableDefine(String entityNumber) {
        return loadTableDefine(entityNumber, entityNumber);
    }

    public static synchronized TableDefine loadTableDefine(String entityNumber, String entityKey) {
        String sql = "select ftableid from t_botp_tabledefine where fentitynumber = ? and fentitykey = ?";
        List<Object[]> rows = DB.query(SYS, sql, entityNumber, entityKey);
        if (rows.isEmpty()) {
            DB.execute(SYS, "insert into t_botp_tabledefine (fentitynumber, fentitykey) values (?, ?)", entityNumber, entityKey);
            rows = DB.query(SYS, sql, entityNumber, entityKey);
        }
        return new TableDefine(((Number) rows.get(0)[0]).longValue(), entityNumber);
    }

    public static TableDefine loadTableDefine(Long tableId) {
        List<Object[]> rows = DB.query(SYS, "select fentitynumber from t_botp_tabledefine where ftableid = ?", tableId);
        if (rows.isEmpty()) {
            return null;
        }
        return new TableDefine(tableId, (String) rows.get(0)[0]);
    }
}
