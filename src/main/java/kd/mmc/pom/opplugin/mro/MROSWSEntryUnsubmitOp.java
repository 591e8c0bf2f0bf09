/*
 * Before the unsubmit transaction, resets every entry row of each selected bill to status A and
 * stamps it with the current user as modifier and the current time.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 反提交操作
 */
public class MROSWSEntryUnsubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the entry fields that beginOperationTransaction writes, so they are present on the
        // bills it receives.
        e.getFieldKeys().add("billentry.entrystatus");
        e.getFieldKeys().add("billentry.entrystatus");
        e.getFieldKeys().add("billentry.entrymodifier");
        e.getFieldKeys().add("billentry.entrymodifydate");
        e.getFieldKeys().add("billentry.isexistorder");
        e.getFieldKeys().add("sorderno");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Long userId = UserServiceHelper.getCurrentUserId();
        // One Date serves the whole call, so every row of every bill in the batch gets the same
        // modify time.
        Date now = new Date();
        for (DynamicObject swsbill : e.getDataEntities()) {
            DynamicObjectCollection billentrys = swsbill.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                billentry.set("entrymodifier",userId);
                billentry.set("entrymodifydate",now);
                billentry.set("entrystatus","A");
            }
        }
    }

}
