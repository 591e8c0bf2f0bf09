// Stand-in replacement for the remote service macc/cad StartCostAccountService (cost-accounting start state).
package kd.macc.cad.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost-accounting start state of orgs, kept in cad_startcostaccount records
 * ({org, appnum, status}; status "0" = cost initialisation finished).
 */
public class StartCostAccountService {

    /**
     * One map per record of the given orgs and application code: "orgId" and "status".
     */
    public List<Map<String, Object>> queryStartCostAccountInfo(List<Long> orgIds, String appNum) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("appnum", "=", appNum));
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_startcostaccount", "org,status",
            filter.toArray());
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> info = new HashMap<>(2);
            info.put("orgId", row.get("org"));
            info.put("status", row.getString("status"));
            result.add(info);
        }
        return result;
    }
}
