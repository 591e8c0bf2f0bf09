/*
 * When the operation transaction ends, adds the current user to each bill's mulfavorer collection
 * unless a row already holds that user's id, then saves all bills.
 */
package kd.mmc.pom.opplugin.mrocard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class MRONRCFavorOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("mulfavorer");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// The current user is read once and applies to every bill in the batch.
		Long userId = UserServiceHelper.getCurrentUserId();

		
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject data : dataEntities) {
			DynamicObjectCollection favData = data.getDynamicObjectCollection("mulfavorer");
			boolean exists = false;
			for (DynamicObject check : favData) {
				// Rows are matched by fbasedataid_id, so a user appears at most once per bill even
				// if the operation is repeated.
				if (check.get("fbasedataid_id").equals(userId)) {
					exists = true;
					break;
				}
			}
			if(!exists){
				DynamicObject setFavor = favData.addNew();
				setFavor.set("fbasedataid_id", userId);
			}
		}
		// The change is made after the transaction ends, so it is saved here in a separate save.
		SaveServiceHelper.save(dataEntities);
	}
}
