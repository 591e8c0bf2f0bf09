/*
 * Declares the fields that audit and unaudit of material issue and return bills need loaded. These
 * are the bill's order, order entry, transaction type and its flags, and work plan. For each stock
 * entry they are sequence, sendable quantity, operation and process data, work center, machining
 * type, supplier, workstation, begin flag, lead time and demand date. The plugin adds no
 * validators or transaction logic.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 *
 * 描述：领退料单[反审核 审核] -- 准备字段
 */
public class StockUnAuditAndAuditOnPrepOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("orderid");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("transactiontypeid");
        // Flags such as isstockchange and isauditstock are listed as their own keys so they are
        // present on the loaded transactiontypeid reference.
        e.getFieldKeys().add("transactiontypeid.isstockchange");
        e.getFieldKeys().add("stockentry");
        e.getFieldKeys().add("stockentry.seq");
        e.getFieldKeys().add("transactiontypeid.isauditstock");
        e.getFieldKeys().add("stockentry.cansendqty");
        e.getFieldKeys().add("stockentry.oprno");
        e.getFieldKeys().add("stockentry.processseq");
        e.getFieldKeys().add("stockentry.oprworkcenter");
        e.getFieldKeys().add("stockentry.machiningtype");
        e.getFieldKeys().add("stockentry.outsupplier");
        e.getFieldKeys().add("stockentry.workprocedureid");
        e.getFieldKeys().add("stockentry.operationdesc");
        e.getFieldKeys().add("stockentry.workstation");
        e.getFieldKeys().add("stockentry.beginworkbf");
        e.getFieldKeys().add("workplanid");
        e.getFieldKeys().add("stockentry.leadtime");
        e.getFieldKeys().add("stockentry.demanddate");
    }
}
