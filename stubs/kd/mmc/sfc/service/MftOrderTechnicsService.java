// Stand-in replacement for the remote service mmc/sfc MftOrderTechnicsService (work-order process plans).
package kd.mmc.sfc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Ref;
import kd.bos.store.Store;

/**
 * Process plans (sfc_manftech) of work orders: one plan per order row (manufactureorderid = order
 * id, mftentryseq = order row), carrying the row's process route and quantity.
 */
public class MftOrderTechnicsService {

    private static final String TECH = "sfc_manftech";

    /**
     * Checks that the order's process plans may be regenerated: a plan that is submitted (in
     * approval, billstatus "B") may not. Returns one message per such plan; empty when all pass.
     */
    public List<String> checkMftOrderTechnicsBill(DynamicObject order) {
        List<String> messages = new ArrayList<>(2);
        for (DynamicObject plan : loadPlans(order)) {
            if ("B".equals(plan.getString("billstatus"))) {
                messages.add(String.format("工序计划%s已提交，审批中，不能随生产工单重新生成。", plan.getString("billno")));
            }
        }
        return messages;
    }

    /**
     * Regenerates the process plans of the orders' rows that have a process route: an existing plan
     * takes the row's route and quantity, a row without a plan gets a new one. With operation
     * "audit" the plans end audited (billstatus "C"), otherwise they keep or get status "A".
     */
    public void createMftOrderTechnicsBill(DynamicObject[] orders, String operation) {
        List<DynamicObject> plans = new ArrayList<>(8);
        for (DynamicObject order : orders) {
            Map<Long, DynamicObject> byRow = new HashMap<>(8);
            for (DynamicObject plan : loadPlans(order)) {
                DynamicObject row = plan.getDynamicObject("mftentryseq");
                if (row != null) {
                    byRow.put(Long.valueOf(row.getPkValue().toString()), plan);
                }
            }
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                Long rowId = Long.valueOf(row.getPkValue().toString());
                DynamicObject plan = byRow.get(rowId);
                if (plan == null) {
                    if (row.getDynamicObject("processroute") == null) {
                        continue;
                    }
                    plan = BusinessDataServiceHelper.newDynamicObject(TECH);
                    plan.set("billno", order.getString("billno") + "-" + row.getInt("seq"));
                    plan.set("org", order.get("org"));
                    plan.set("manufactureorderid", String.valueOf(order.getPkValue()));
                    plan.set("mftentryseq", Store.resolve(new Ref(Store.refEntity(TECH, "mftentryseq"), rowId)));
                    plan.set("billstatus", "A");
                }
                plan.set("processroute", row.get("processroute"));
                plan.set("material", row.get("material"));
                plan.set("qty", row.getBigDecimal("qty"));
                if ("audit".equals(operation)) {
                    plan.set("billstatus", "C");
                }
                plans.add(plan);
            }
        }
        if (!plans.isEmpty()) {
            SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Audits the process plans the filter selects that are not audited yet, through their audit
     * operation; a failure is thrown with the operation's messages.
     */
    public void audittechnis(QFilter filter) {
        List<Object> ids = new ArrayList<>(4);
        for (DynamicObject plan : BusinessDataServiceHelper.load(TECH, "id,billstatus", new QFilter[] {filter})) {
            if (!"C".equals(plan.getString("billstatus"))) {
                ids.add(plan.getPkValue());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate("audit", TECH, ids.toArray(),
            OperateOption.create());
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                message.append(info.getMessage());
            }
            throw new KDBizException(message.length() > 0 ? message.toString() : result.getMessage());
        }
    }

    private DynamicObject[] loadPlans(DynamicObject order) {
        return BusinessDataServiceHelper.load(TECH, "id,billno,billstatus,mftentryseq,processroute,qty",
            new QFilter[] {new QFilter("manufactureorderid", "=", String.valueOf(order.getPkValue()))});
    }
}
