/*
 * Carries a row operation on pom_mroswsback entries over to the sfc_mromanuftech records whose
 * operation rows reference those entries, after the operation transaction. The operation key comes
 * from the "operationKey" option variable, the name MROSWSEntryRowOp sets when it runs rowop. From
 * the linked records it collects their ids, their operation-row ids, pom_mroorder ids to
 * retransmit and cancel work hours per entry. It then runs multransmit on those orders for
 * donothing_unrelease and the same operation key on the linked records. Last, it updates or clears
 * the entries' workhours and, for donothing_abandon, sends the orders to error or invalid. Any
 * failed sub-operation throws KDBizException with its error detail.
 */
package kd.mmc.pom.opplugin.mro;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.mroorder.MroOrderAutoTransmitUtils;
import kd.mmc.pom.opplugin.mro.validator.MROSWSEntryRowStatusValidator;

/**
 * @Description 维修服务委托单表体-返厂行操作后续处理
 */
public class MROSWSEntryBackRowOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The later steps read orderno for the abandon lookup and write workhours on these
        // entries.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("entrystatus");
        e.getFieldKeys().add("orderno");
        e.getFieldKeys().add("isexistorder");
        e.getFieldKeys().add("progroup");
        e.getFieldKeys().add("professiona");
        e.getFieldKeys().add("workdesc");
        e.getFieldKeys().add("doctype");
        e.getFieldKeys().add("manualversion");
        e.getFieldKeys().add("workhours");
        e.getFieldKeys().add("entryseq");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = this.getOption().getVariableValue("operationKey");
        // Primary keys of the entries being operated on; the cast needs Long keys.
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject entities : dataEntities) {
            Long pkValue = (Long) entities.getPkValue();
            idSet.add(pkValue);
        }
        // Matches sfc_mromanuftech records that have any operation row whose oprswsentryid is one
        // of these entries; their other rows are loaded too.
        QFilter mromanuftechFilter = new QFilter("oprentryentity.oprswsentryid", QCP.in, idSet);
        Set<Long> mroManuftechIds = new HashSet<>(16);
        Set<Long> mroManuftechEntryIds = new HashSet<>(16);
        Map<Long, BigDecimal> swsIdAndOprCancelWorkHoursMap = new HashMap<>(16);
        Set<Long> mroOrderSet = new HashSet<>(16);
        DynamicObject[] sfc_mromanuftech = BusinessDataServiceHelper.load("sfc_mromanuftech", "oprswsentryid," +
                "oprcancelworkhours,manufactureorderid,oprstatus,billno,oprworkhours", mromanuftechFilter.toArray());
        for (DynamicObject mromanuftech : sfc_mromanuftech) {
            Long pkValue = (Long) mromanuftech.getPkValue();
            mroManuftechIds.add(pkValue);
            String manufactureorderid = mromanuftech.getString("manufactureorderid");
            DynamicObjectCollection oprentryentity = mromanuftech.getDynamicObjectCollection("oprentryentity");
            // Every row of a loaded record goes into mroManuftechEntryIds, including rows that
            // point at other entries.
            for (DynamicObject entry : oprentryentity) {
                Long entryPkValue = (Long) entry.getPkValue();
                mroManuftechEntryIds.add(entryPkValue);
                String oprstatus = entry.getString("oprstatus");
                long oprswsentryid = entry.getLong("oprswsentryid");
                BigDecimal oprcancelworkhours = entry.getBigDecimal("oprcancelworkhours");
                //收集工序状态为K且维修订单不为空的订单
                if (StringUtils.equals("K", oprstatus) && StringUtils.isNotBlank(manufactureorderid)) {
                    // manufactureorderid is read as text and parsed to a long order id; rows of
                    // one record that repeat it add the id once.
                    mroOrderSet.add(Long.parseLong(manufactureorderid));
                }
                if(StringUtils.equals("K", oprstatus) || StringUtils.equals("I", oprstatus)) {
                    swsIdAndOprCancelWorkHoursMap.put(oprswsentryid, oprcancelworkhours);
                }
            }
        }
        //撤销下达时，对收集到的维修订单执行multransmit操作
        if("donothing_unrelease".equals(operationKey) && !mroOrderSet.isEmpty()) {
            // Retransmission runs before the linked records are processed, so a failure here
            // throws before any of them change.
            OperateOption option = OperateOption.create();
            OperationResult multransmitResult = OperationServiceHelper.executeOperate("multransmit",
                    "pom_mroorder", mroOrderSet.toArray(), option);
            if (!multransmitResult.isSuccess()) {
                throw new KDBizException(new ErrorCode("MROSWSEntryBackRowOp",
                        String.format(ResManager.loadKDString("操作失败:%1$s", "MROSWSEntryBackRowOp_0",
                                "mmc-pom-opplugin", new Object[0]), OrderOpUtils.getErrDetail(multransmitResult))));

            }
        }
        // When no linked record or operation row was found, nothing beyond the multransmit step
        // happens.
        if(mroManuftechIds.size() > 0 && mroManuftechEntryIds.size() > 0) {
            //执行操作
            OperateOption option = OperateOption.create();
            // The linked operation-row ids travel as a JSON array string under operateOption, for
            // example [11,12]; orderBillType names the order entity for the called operation.
            option.setVariableValue("operateOption", JSON.toJSONString(mroManuftechEntryIds));
            option.setVariableValue("orderBillType",  "pom_mroorder");
            // 对关联的工序计划执行相同操作
            OperationResult result = OperationServiceHelper.executeOperate(operationKey, "sfc_mromanuftech",
                    mroManuftechIds.toArray(), option);
            if (!result.isSuccess()) {
                throw new KDBizException(new ErrorCode("MROSWSEntryBackRowOp",
                        String.format(ResManager.loadKDString("操作失败:%1$s", "MROSWSEntryBackRowOp_0",
                                "mmc-pom-opplugin", new Object[0]), OrderOpUtils.getErrDetail(result))));
            }
            //清空工时
            if (StringUtils.equals("donothing_tocancel", operationKey) && result.isSuccess()) {
                // result.isSuccess() is already true here, since a failure threw above.
                for (DynamicObject entities : dataEntities) {
                    entities.set("workhours", null);
                }
                SaveServiceHelper.save(dataEntities);
            }
            //更新工序工时为工序上的撤销工时
            if ("donothing_unrelease".equals(operationKey) && !swsIdAndOprCancelWorkHoursMap.isEmpty()) {
                for (DynamicObject entities : dataEntities) {
                    Long pkValue = (Long) entities.getPkValue();
                    if (swsIdAndOprCancelWorkHoursMap.containsKey(pkValue)) {
                        entities.set("workhours", swsIdAndOprCancelWorkHoursMap.get(pkValue));
                    }
                }
                SaveServiceHelper.save(dataEntities);
            }
            //如果是放弃维修，则对维修订单执行error/invalid操作
            if (StringUtils.equals("donothing_abandon", operationKey) && result.isSuccess()) {
                Set<String> orderNoSet = new HashSet<>(16);
                for (DynamicObject dataEntity : dataEntities) {
                    // Orders are matched by bill number: each entry's orderno is looked up against
                    // pom_mroorder billno.
                    String orderno = dataEntity.getString("orderno");
                    orderNoSet.add(orderno);
                }
                QFilter orderFilter = new QFilter("billno", QCP.in, orderNoSet);
                DynamicObject[] pomMroOrders = BusinessDataServiceHelper.load("pom_mroorder",
                        "planstatus,taskstatus,bizstatus,billstatus,billno", orderFilter.toArray());
                Set<Long> errorOpLongSet = new HashSet<>(16);
                Set<Long> invalidOpLongSet = new HashSet<>(16);
                // The checks run per tree row, so one qualifying row queues the whole order.
                // billstatus belongs to the order; error needs C while invalid needs A or B, so
                // one order never lands in both sets.
                for (DynamicObject pomMroOrder : pomMroOrders) {
                    String billstatus = pomMroOrder.getString("billstatus");
                    Long pkValue = (Long) pomMroOrder.getPkValue();
                    DynamicObjectCollection treeentryentity = pomMroOrder.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject entry : treeentryentity) {
                        String planstatus = entry.getString("planstatus");
                        String taskstatus = entry.getString("taskstatus");
                        String bizstatus = entry.getString("bizstatus");
                        //单据状态为C，计划状态为C或B，任务、生产管理状态为A时执行error操作
                        if (StringUtils.equals("C", billstatus) && StringUtils.equals("C", planstatus) &&
                                StringUtils.equals("A", taskstatus) && StringUtils.equals("A", bizstatus)
                                || (StringUtils.equals("C", billstatus) && StringUtils.equals("B", planstatus)
                                && StringUtils.equals("A", taskstatus) && StringUtils.equals("A", bizstatus))) {
                            errorOpLongSet.add(pkValue);
                        }
                        //单据状态为A或B，计划、任务、生产管理状态均为A时作废
                        if ((StringUtils.equals("A", billstatus) && StringUtils.equals("A", planstatus) &&
                                StringUtils.equals("A", taskstatus) && StringUtils.equals("A", bizstatus))
                                || (StringUtils.equals("B", billstatus) && StringUtils.equals("A", planstatus)
                                && StringUtils.equals("A", taskstatus)) && StringUtils.equals("A", bizstatus)) {
                            invalidOpLongSet.add(pkValue);
                        }
                    }
                }
                // error runs before invalid; if it fails, the exception also skips invalid and the
                // workhours reset below.
                if (!errorOpLongSet.isEmpty()) {
                    cancelAndInvalidOp(errorOpLongSet, "error");
                }
                if (!invalidOpLongSet.isEmpty()) {
                    cancelAndInvalidOp(invalidOpLongSet, "invalid");
                }
                // After abandonment every entry's workhours is cleared and saved, whether or not
                // any order matched.
                for (DynamicObject entities : dataEntities) {
                    entities.set("workhours", null);
                }
                SaveServiceHelper.save(dataEntities);
            }
        }
    }
    /**
     * Runs the given key (error or invalid here) on pom_mroorder for these ids, using the option
     * built by MroOrderAutoTransmitUtils.getOperateOption, and throws KDBizException with the
     * failure detail if it does not succeed.
     */
    public void cancelAndInvalidOp(Set<Long> orderIdSet, String operationKey) {
        OperateOption exectOption = MroOrderAutoTransmitUtils.getOperateOption();
        OperationResult exectResult = OperationServiceHelper.executeOperate(operationKey,
                "pom_mroorder", orderIdSet.toArray(), exectOption);
        if (!exectResult.isSuccess()) {
            throw new KDBizException(new ErrorCode("MROSWSEntryBackRowOp",
                    String.format(ResManager.loadKDString("操作失败:%1$s", "MROSWSEntryBackRowOp_0",
                            "mmc-pom-opplugin", new Object[0]), OrderOpUtils.getErrDetail(exectResult))));
        }
    }

    /**
     *单据操作校验添加
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers MROSWSEntryRowStatusValidator for this operation.
        e.addValidator(new MROSWSEntryRowStatusValidator());
    }

}
