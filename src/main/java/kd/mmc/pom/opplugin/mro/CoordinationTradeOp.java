/*
 * Drives the status changes of coordination work orders and, when work ends, closes out the linked
 * workshop tasks. The operation key selects the businessstatus to write, and for workend it also
 * records the finishing user. workend, workclose and cancel then save the bills directly. For
 * workend, the code loads the sfc_dailyplan tasks whose operation rows point back to these bills
 * and generates a report for them through a remote service. It then marks the matching operation
 * rows finished, closes their open report rows, and sets taskstatus C on any plan whose operation
 * rows are all finished. CoordinationTradeVal is registered as the validator.
 */
package kd.mmc.pom.opplugin.mro;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 协调子工单操作类
 *
 */
public class CoordinationTradeOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CoordinationTradeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are requested so they are loaded on the data entities passed to the hooks
        // below.
        e.getFieldKeys().add("apply");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("applytrade");
        e.getFieldKeys().add("businessstatus");
        e.getFieldKeys().add("provider");
        e.getFieldKeys().add("expenddate");
        e.getFieldKeys().add("providdate");
        e.getFieldKeys().add("recipient");
        e.getFieldKeys().add("recipitrade");
        e.getFieldKeys().add("preenddate");
        e.getFieldKeys().add("finisher");
        e.getFieldKeys().add("certifier");
        e.getFieldKeys().add("picker");
        e.getFieldKeys().add("pickdate");
        e.getFieldKeys().add("finisher");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CoordinationTradeVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The status codes written are A for submit, C for workend, E for workclose and F for
        // cancel; other keys change nothing here.
        switch (operationKey) {
            // 单据状态更新
            case "submit":
                for (DynamicObject row : dataEntities) {
                    row.set("businessstatus", "A");
                }
                break;
            case "workend":
                for (DynamicObject row : dataEntities) {
                    row.set("businessstatus", "C");
                    // The finisher is the user running the operation.
                    row.set("finisher", RequestContext.get().getCurrUserId());
                }
                break;
            case "workclose":
                for (DynamicObject row : dataEntities) {
                    row.set("businessstatus", "E");
                }
                break;
            case "cancel":
                for (DynamicObject row : dataEntities) {
                    row.set("businessstatus", "F");
                }
                break;
            default:
                break;
        }

        // submit is not saved here; only these three keys write the status change through
        // SaveServiceHelper.
        if ("workend".equals(operationKey)
                || "workclose".equals(operationKey)
                || "cancel".equals(operationKey)) {
            SaveServiceHelper.save(dataEntities);
        }
        // 协调主单id
        Set<Long> coorDinaTradeIds = new HashSet<>(dataEntities.length);
        for (DynamicObject coorDinaTrade : dataEntities) {
            // A bill with no primary key contributes 0 to the id set.
            long coorDinaTradeId = coorDinaTrade.getPkValue() == null ? 0
                    : Long.parseLong(coorDinaTrade.getPkValue().toString());
            coorDinaTradeIds.add(coorDinaTradeId);
        }
        if ("workend".equals(operationKey)) {
            // 协调单服务结束，则生成车间任务单汇报单，把车间任务单状态置为完工
            Date now = TimeServiceHelper.now();
            // The measure unit with id 10 is read from cache and written as workhourunit on every
            // report row closed below.
            DynamicObject hourUnit = BusinessDataServiceHelper.loadSingleFromCache(10L,
                    "bd_measureunits");
            // The filter selects plans that have an operation row whose srcbillid is one of these
            // bills.
            QFilter filter = new QFilter("oprentryentity.srcbillid", "in", coorDinaTradeIds);
            StringBuilder selectors = new StringBuilder(420);
            selectors.append("id,billno,taskstatus,tasksrctype,");
            selectors.append(
                    "oprentryentity,oprentryentity.srcbillid,oprentryentity.srcbillentryid,oprentryentity.workhour,oprentryentity.profession,oprentryentity.dailyexptype,");
            selectors.append(
                    "repsubentryentity.id,repsubentryentity.person,repsubentryentity.reportbegintime,status,");
            selectors.append(
                    "repsubentryentity.reportendtime,repsubentryentity.workhourunit,repsubentryentity.actualhour,");
            selectors.append("repsubentryentity.worktype,repsubentryentity.isreported");

            // 车间任务
            DynamicObject[] dailyplans = BusinessDataServiceHelper.load("sfc_dailyplan", selectors.toString(),
                    new QFilter[] { filter });

            // 不存在则不执行
            if (dailyplans == null || dailyplans.length < 1) {
                // With no linked plans the method ends here, and the status already set above
                // still stands.
                return;
            }

            // 生成汇报单
            String error = createDailyReport(dailyplans, now);
            // The report is created from the plans as loaded, before their rows are marked
            // finished below. A returned message is only logged, and processing continues.
            if (StringUtils.isNotBlank(error)) {
                logger.error("生成汇报单失败：" + error);
            }

            for (DynamicObject dailyplan : dailyplans) {
                DynamicObjectCollection oprentryentitys = dailyplan
                        .getDynamicObjectCollection("oprentryentity");
                for (DynamicObject oprentryentity : oprentryentitys) {
                    Object srcbillidObj = oprentryentity.get("srcbillid");
                    // Operation rows from other source bills in the same plan are skipped and keep
                    // their status.
                    if (srcbillidObj == null) {
                        continue;
                    }
                    long srcbillid = Long.parseLong(srcbillidObj.toString());
                    if (!coorDinaTradeIds.contains(srcbillid)) {
                        continue;
                    }
                    // 设置完工状态
                    oprentryentity.set("status", "F");

                    // 将汇报结束
                    DynamicObjectCollection repsubentryentitys = oprentryentity
                            .getDynamicObjectCollection("repsubentryentity");
                    for (DynamicObject repsubentryentity : repsubentryentitys) {

                        // Only report rows that have started and have not yet ended are closed.
                        if (repsubentryentity.get("reportbegintime") == null
                                || repsubentryentity.get("reportendtime") != null) {
                            continue;
                        }

                        Date reportbegintime = repsubentryentity.getDate("reportbegintime");
                        BigDecimal beginTime = new BigDecimal(reportbegintime.getTime());
                        BigDecimal end = new BigDecimal(now.getTime());
                        BigDecimal subtract = end.subtract(beginTime);

                        repsubentryentity.set("reportendtime", now);
                        repsubentryentity.set("workhourunit", hourUnit);
                        // Elapsed milliseconds become hours with two decimals, using rounding mode
                        // 4 (HALF_UP). For example, a start 90 minutes before now gives 5400000 /
                        // 3600000 = 1.50.
                        repsubentryentity.set("actualhour", subtract.divide(new BigDecimal("3600000"), 2, 4));
                        repsubentryentity.set("isreported", Boolean.TRUE);
                    }

                }
                // 判断是否所有工序都完工了，完工则将单据头置为完工
                boolean isAllFinishflag = true;
                // The check covers every operation row of the plan, not just those linked to these
                // bills, so one unfinished row keeps the plan open.
                for (DynamicObject oprentry : oprentryentitys) {
                    if (!"F".equals(oprentry.getString("status"))) {
                        isAllFinishflag = false;
                    }

                }
                if (isAllFinishflag) {
                    dailyplan.set("taskstatus", "C");
                }
            }
            // Every loaded plan is written back, including plans whose taskstatus stayed
            // unchanged.
            SaveServiceHelper.update(dailyplans);

        }

    }

    /**
     * 调用生成汇报单服务
     *
     * @param object 车间任务单
     * @param now    系统当前日期时间
     * @return 返回生成汇报单信息
     */
    private String createDailyReport(DynamicObject[] object, Date now) {
        String ec = null;
        try {
            // The string result of the service is returned unchanged to the caller, which logs it
            // when it is not blank.
            ec = (String) DispatchServiceHelper.invokeBizService("mmc", "sfc", "DailyPlanFinishToReportService",
                    "createReport", new Object[] { object, now });
        } catch (Throwable throwable) {
            // Any failure of the call is rethrown as a business exception carrying the cause's
            // message, which aborts the operation. object[0] exists because the caller returns
            // early when no plans are loaded.
            throw new KDBizException(new ErrorCode("create DailyPlanReport error", throwable.getMessage()),
                    new Object[] { object[0] });
        }
        return ec;
    }

}
