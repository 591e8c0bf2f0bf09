/*
 * Clears cached child orders for manufacturing orders that are being deleted. onPreparePropertys
 * asks for the tree entry collection and its ids. For pom_mftorder, beginOperationTransaction then
 * gathers the primary key of every entry on every order. It passes that one set to
 * OrderGenChildOrderUtils.batchDeleteChildOrder twice, first under the orders' own entity name and
 * then under om_mftorder.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 删除工单，清除下级工单缓存
 */
public class MftOrderDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make the tree entries and their ids available to beginOperationTransaction,
        // which builds the id set from them.
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("treeentryentity.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null || dataEntities.length < 1){
            return;
        }
        if(StringUtils.equals("pom_mftorder", this.billEntityType.getName())){
            // 生产工单：按分录ID删除对应的下级工单缓存
            Set<Object> idSet = new HashSet<>(dataEntities.length);
            // The name is read from the first order only, so every order in the batch is treated
            // as the same entity type.
            String eneityName = dataEntities[0].getDataEntityType().getName();
            for (DynamicObject order : dataEntities) {
                DynamicObjectCollection orderentrys = order.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderentry : orderentrys) {
                    idSet.add(orderentry.getPkValue());
                }
            }
            // Null is passed as the order ids, so the cleanup is keyed by entry ids alone. The
            // same entry set is then used again for the om_mftorder cache.
            OrderGenChildOrderUtils.batchDeleteChildOrder(eneityName, null, idSet);
            OrderGenChildOrderUtils.batchDeleteChildOrder("om_mftorder", null, idSet);
        }
    }
}
