/*
 * Deletes child-order cache records for the given parent order entries, always limited to one
 * parent entity and optionally to a set of parent order ids.
 */
package kd.mmc.pom.common.mftorder.utils;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 生成下级工单工具类：维护下级工单缓存
 */
public class OrderGenChildOrderUtils {

    /** 下级工单缓存：按上级单据实体、上级工单内码、上级工单分录内码记录 */
    private static final String CHILD_ORDER_CACHE = "pom_childordercache";

    /**
     * 清除上级工单分录对应的下级工单缓存；orderIds 为空时只按分录内码匹配
     */
    public static void batchDeleteChildOrder(String entityName, Set<Object> orderIds, Set<Object> entryIds) {
        // Without entry ids the method deletes nothing, so the delete never runs without its entry
        // condition.
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("orderentity", "=", entityName);
        filter.and(new QFilter("orderentryid", "in", entryIds));
        // Order ids only narrow the match, so null or an empty set deletes every cache row of
        // those entry ids under the entity.
        if (orderIds != null && !orderIds.isEmpty()) {
            filter.and(new QFilter("orderid", "in", orderIds));
        }
        DeleteServiceHelper.delete(CHILD_ORDER_CACHE, filter.toArray());
    }
}
