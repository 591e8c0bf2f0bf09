/*
 * Runs inside the unaudit transaction of pom_mroorder bills and removes data tied to the orders
 * being unaudited. It gathers the selected orders' ids and their tree-entry ids. It deletes the
 * sfc_dailyplanlog rows whose mroorderid points at those orders, then strips the tree-entry ids
 * from the multi-select order field of pom_mroeleccontrol records and saves them.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 维修订单反审核
 */
public class MROOrderUnauditOp extends AbstractOperationServicePlugIn {

    private static final String KEY_ENTITY_DAILYLOG = "sfc_dailyplanlog";
    private static final String KEY_ENTITY_MROORDER = "pom_mroorder";
    private static final String KEY_MROORDERID = "mroorderid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // billEntityType comes from the plugin base class; nothing happens for any entity other
        // than pom_mroorder, or when no bills are passed.
        if (billEntityType == null || !StringUtils.equals(billEntityType.getName(), KEY_ENTITY_MROORDER)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String operationKey = e.getOperationKey();
        if (StringUtils.equals("unaudit", operationKey)) {
            // orderids gets each bill's primary key and orderEntryids each row of its
            // treeentryentity, so an order with three tree rows adds one id to the first set and
            // three to the second; the sets drop duplicates.
            Set<Object> orderids = new HashSet<>(dataEntities.length);
            Set<Object> orderEntryids = new HashSet<>(16);
            for (DynamicObject dataEntity : dataEntities) {
                orderids.add(dataEntity.getPkValue());
                DynamicObjectCollection treeentryentity =
                        dataEntity.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject treeentry : treeentryentity) {
                    Object pkValue = treeentry.getPkValue();
                    orderEntryids.add(pkValue);
                }
            }
            // Removes every sfc_dailyplanlog row whose mroorderid is one of the unaudited orders'
            // ids.
            DeleteServiceHelper.delete(KEY_ENTITY_DAILYLOG, new QFilter[]{new QFilter(KEY_MROORDERID, "in", orderids)});
            //清理订单分录关联的管控记录
            dealCBinfo(orderEntryids);
        }
    }

    /**
     * Loads the pom_mroeleccontrol records whose entryentity rows link any of the given tree-entry
     * ids, unlinks those ids, drops a row whose single link is one of them, and saves. Example: a
     * row linked to {e1} with e1 given is removed whole; a row linked to {e1, e9} keeps only e9.
     */
    public void dealCBinfo(Set<Object> orderEntryids) {
        // The ids passed in are tree-entry keys of the orders, matched against the multi-select
        // order field.
        QFilter cbQfilter = new QFilter("entryentity.mulorderno.fbasedataid", "in", orderEntryids);
        DynamicObject[] pom_mroeleccontrols = BusinessDataServiceHelper.load("pom_mroeleccontrol",
                "id,billno,entryentity.mulorderno", cbQfilter.toArray());
        for (DynamicObject mrocb : pom_mroeleccontrols) {
            DynamicObjectCollection entryentity = mrocb.getDynamicObjectCollection("entryentity");
            // Rows and links to drop are gathered in sets and removed after each loop, so no
            // collection is changed while it is being iterated.
            Set<DynamicObject> removeDO = new HashSet<>(16);
            for (DynamicObject entry : entryentity) {
                DynamicObjectCollection mulorderno = entry.getDynamicObjectCollection("mulorderno");
                Set<DynamicObject> removemulorder = new HashSet<>(16);
                //当列表只有本次工单的1个分录时直接删除父节点
                if (mulorderno != null && mulorderno.size() == 1
                        && orderEntryids.contains(mulorderno.get(0).getDynamicObject("fbasedataid").getPkValue())) {
                    removeDO.add(entry);
                    continue;
                }
                if (null != mulorderno) {
                    for (DynamicObject mulorder : mulorderno) {
                        DynamicObject fbasedataid = mulorder.getDynamicObject("fbasedataid");
                        // The cast assumes every linked order key is a boxed Long, and the lookup
                        // below matches only when orderEntryids holds Long values too.
                        long pid = (long) fbasedataid.getPkValue();
                        if (orderEntryids.contains(pid)) {
                            removemulorder.add(mulorder);
                        }
                    }
                    //删除entry
                    if (!removemulorder.isEmpty()) {
                        mulorderno.removeAll(removemulorder);
                    }
                }
            }
            //删除entity
            if (!removeDO.isEmpty()) {
                entryentity.removeAll(removeDO);
            }
        }
        // Saves all loaded records in one call; if nothing matched the filter, the array is empty.
        SaveServiceHelper.save(pom_mroeleccontrols);
    }


}
