/*
 * Loads one extra tree-entry field for the unaudit operation and, after the operation's
 * transaction, hands the processed entities to the serial-number helper with the action "unaudit".
 */
package kd.mmc.pom.opplugin.sn;

import kd.bd.mpdm.business.mftorder.SerialNumberHelper;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * @description: 序列号反审核 操作插件
 */
public class SerialNumberUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Listing the key makes the operation load treeentryentity.materielinv onto the data
        // entities, so the helper called after the transaction receives it.
        e.getFieldKeys().add("treeentryentity.materielinv");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The action string is the only thing that differs from the audit plugin.
        SerialNumberHelper.operateCallSNSerivce(e.getDataEntities(), "unaudit");
    }
}
