package kd.mmc.pom.common.manufacture.utils;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单变更日志工具：按变更单分录生成变更日志
 */
public class XMftOrderChangeLogUtils {

    private static final String LOG_ENTITY = "pom_xmftorderlog";

    /**
     * Builds a new, unsaved change log (pom_xmftorderlog) for one change-bill row. The log carries
     * the change bill (xbillid, xbillentryid) and its status, so that the next save or submit of
     * the bill finds and replaces it. addSeqMap keeps the version given to each change bill per
     * source order, so that all rows of one bill on one order share the version.
     */
    public static DynamicObject makeUpXMftorderChangeLog(String status, DynamicObject xBill, DynamicObject xEntry,
        Map<String, Integer> addSeqMap, Date bookDate) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        Object xBillId = xBill.getPkValue();
        String srcBillId = xEntry.getString("srcbillid");
        log.set("xbillid", xBillId);
        log.set("xbillno", xBill.getString("billno"));
        log.set("xbillentryid", xEntry.getPkValue());
        log.set("changetype", xEntry.getString("changetype"));
        log.set("changestatus", status);
        log.set("srcbillid", srcBillId);
        log.set("srcbillno", xEntry.getString("srcbillno"));
        long srcEntryId = xEntry.getLong("srcbillentryid");
        // A zero source entry id leaves srcbillentryid unset on the new log.
        if (srcEntryId != 0L) {
            log.set("srcbillentryid", srcEntryId);
        }
        log.set("beginbookdate", bookDate);
        // The key joins the change bill id and the source order id, such as "1001_2002". Later
        // rows of the same bill on the same order reuse the cached version without querying again.
        String seqKey = xBillId + "_" + srcBillId;
        Integer version = addSeqMap.get(seqKey);
        if (version == null) {
            // One above the highest version that other change bills have logged for this order. A
            // blank source order starts at 1.
            version = queryMaxVersion(srcBillId, xBillId) + 1;
            addSeqMap.put(seqKey, version);
        }
        log.set("version", version);
        return log;
    }

    /**
     * The highest version among the logs that other change bills wrote for the same source order.
     */
    private static int queryMaxVersion(String srcBillId, Object xBillId) {
        if (StringUtils.isBlank(srcBillId)) {
            return 0;
        }
        QFilter filter = new QFilter("srcbillid", "=", srcBillId);
        // The bill's own earlier logs are excluded, so saving the bill again keeps its version
        // instead of raising it.
        filter.and(new QFilter("xbillid", "!=", xBillId));
        DynamicObjectCollection logs = QueryServiceHelper.query(LOG_ENTITY, "version", filter.toArray());
        int max = 0;
        for (DynamicObject log : logs) {
            max = Math.max(max, log.getInt("version"));
        }
        return max;
    }
}
