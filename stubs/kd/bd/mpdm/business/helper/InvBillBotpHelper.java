// Stand-in replacement for the other application's library (kd.bd.mpdm): inventory-bill conversion lookups.
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Currency and inventory scheme lookups for bills converted to inventory bills.
 */
public class InvBillBotpHelper {

    /** "baseCurrencyID": the base currency of the org (bos_org.basecurrency); absent when the org has none. */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(4);
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org != null && org.getDynamicObject("basecurrency") != null) {
            result.put("baseCurrencyID", org.getDynamicObject("basecurrency").getLong("id"));
        }
        return result;
    }

    /** The inventory schemes (im_invscheme) with the given ids, by id. */
    public static Map<Object, DynamicObject> getInvScheme(Set<Long> schemeIds) {
        return BusinessDataServiceHelper.loadFromCache("im_invscheme", new QFilter[] {new QFilter("id", "in", schemeIds)});
    }
}
