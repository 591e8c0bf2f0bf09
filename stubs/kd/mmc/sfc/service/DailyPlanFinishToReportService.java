// Stand-in replacement for the remote service mmc/sfc DailyPlanFinishToReportService (reports of finished tasks).
package kd.mmc.sfc.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes one work report (sfc_dailyreport) per shop-floor task (sfc_dailyplan) from the task's report rows that
 * are still open (begun, not ended), each ending at the given time.
 */
public class DailyPlanFinishToReportService {

    /**
     * Creates the reports; returns the tasks that had nothing to report, or null when every task was reported.
     */
    public String createReport(DynamicObject[] dailyplans, Date now) {
        List<DynamicObject> reports = new ArrayList<>(dailyplans.length);
        StringBuilder error = new StringBuilder();
        for (DynamicObject dailyplan : dailyplans) {
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sfc_dailyreport");
            DynamicObjectCollection reportEntry = report.getDynamicObjectCollection("reportentry");
            for (DynamicObject opr : dailyplan.getDynamicObjectCollection("oprentryentity")) {
                for (DynamicObject rep : opr.getDynamicObjectCollection("repsubentryentity")) {
                    Date begin = rep.getDate("reportbegintime");
                    if (begin == null || rep.getDate("reportendtime") != null) {
                        continue;
                    }
                    DynamicObject row = reportEntry.addNew();
                    row.set("oprentryid", opr.getPkValue());
                    row.set("person", rep.get("person"));
                    row.set("worktype", rep.get("worktype"));
                    row.set("reportbegintime", begin);
                    row.set("reportendtime", now);
                    row.set("actualhour", BigDecimal.valueOf(now.getTime() - begin.getTime())
                            .divide(new BigDecimal("3600000"), 2, RoundingMode.HALF_UP));
                }
            }
            if (reportEntry.isEmpty()) {
                error.append(dailyplan.getString("billno")).append(' ');
                continue;
            }
            report.set("billno", dailyplan.getString("billno") + "-R");
            report.set("dailyplan", dailyplan.getPkValue());
            report.set("reportdate", now);
            report.set("billstatus", "A");
            reports.add(report);
        }
        if (!reports.isEmpty()) {
            SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
        }
        return error.length() == 0 ? null : "以下任务没有未结束的汇报行：" + error.toString().trim();
    }
}
