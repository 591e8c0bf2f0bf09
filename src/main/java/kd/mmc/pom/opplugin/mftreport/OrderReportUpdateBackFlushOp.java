/*
 * Within the operation transaction, collects the id of every summary entry of every bill being
 * processed. It passes them, with this operation's bill entity name, to the
 * updateBFStatusByEntryId method of the remote MdcBackFlushUpdateBFStatusService in the scmc/im
 * application. Only the entry collection and its id are declared for loading, since nothing else
 * is read.
 */
package kd.mmc.pom.opplugin.mftreport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public class OrderReportUpdateBackFlushOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("sumentry");
        e.getFieldKeys().add("sumentry.id");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> orderReportBillEntryIds = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {

            DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("sumentry");
            coll.forEach((entry)-> {
                orderReportBillEntryIds.add(entry.getLong("id"));
            });
        }

        // Skips the remote call when no bill has entries; for example, two bills with empty entry
        // lists make no call at all.
        if (!orderReportBillEntryIds.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scmc", "im", "MdcBackFlushUpdateBFStatusService", "updateBFStatusByEntryId", new Object[]{orderReportBillEntryIds, this.billEntityType.getName()});
        }
    }

}
