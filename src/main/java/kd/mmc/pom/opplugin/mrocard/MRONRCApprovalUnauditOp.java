/*
 * After the base transaction step, sets approvalstatus to "E" on every bill in the operation.
 * approvalstatus is among the loaded fields so that it can be written here.
 */
package kd.mmc.pom.opplugin.mrocard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class MRONRCApprovalUnauditOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("orderbillno");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("approvalstatus");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		for (DynamicObject order : e.getDataEntities()) {
			order.set("approvalstatus", "E");
		}
	}
	
}
