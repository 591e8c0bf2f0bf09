// Stand-in replacement for the other application's library (kd.bd.mpdm): process-plan org lookups.
package kd.bd.mpdm.common.manuftech;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Organisation lookups of process plans.
 */
public class ManuftechUtil {

    /** Manufacturing org id to the id of its accounting org (bos_org.accountingorg); orgs without one are absent. */
    public static Map<Long, Object> getAccountingOrgIdByMftOrgId(Set<Long> mftOrgIds) {
        Map<Long, Object> result = new HashMap<>(16);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,accountingorg",
                new QFilter[] {new QFilter("id", "in", mftOrgIds)});
        for (DynamicObject org : orgs) {
            DynamicObject accountingOrg = org.getDynamicObject("accountingorg");
            if (accountingOrg != null) {
                result.put(org.getLong("id"), accountingOrg.getPkValue());
            }
        }
        return result;
    }
}
