// Stand-in replacement for the other application's library (kd.bd.mpdm): transaction-type queries.
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads production transaction types (mpdm_transactproduct).
 */
public class TransactionTypeQueryHelper {

    /** Whether the transaction type is a rework type (its flag isrework). */
    public static boolean isReworkTransType(DynamicObject transType) {
        return transType != null && transType.getBoolean("isrework");
    }

    /** The transaction types with the given ids, by id. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct",
                new QFilter("id", "in", ids).toArray());
    }
}
