package kd.mmc.pom.business.otherapp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 生产工单调用管理会计（成本核算）服务的帮助类
 */
public class PomUseMaccBizServiceHelper {

    /**
     * Asks the cost-accounting service which of the given orgs have started (initialised) cost
     * accounting for the given application code. Each map holds "orgId" and "status" ("0" =
     * initialisation finished). Never null.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> cadQueryStartCostAccountInfo(List<Long> orgIds, String appNum) {
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "StartCostAccountService",
            "queryStartCostAccountInfo", new Object[] {orgIds, appNum});
        // A null reply from the cost-accounting service becomes an empty list, so callers can
        // always iterate without a null check.
        if (result == null) {
            return new ArrayList<>(0);
        }
        // The cast is unchecked: a reply that is not a list throws here, but wrong element types
        // only fail where the maps are read.
        return (List<Map<String, Object>>) result;
    }
}
