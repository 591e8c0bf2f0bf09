/*
 * Collects the tree-entry row ids of every pom_mroorder bill in the batch. It then loads the
 * pom_mroeleccontrol records that reference those rows from an ON entry and turns each matching
 * reference into the referenced row's bill number. A batch bill whose number is in that set gets
 * one error, however many references point to it. The check is not tied to an operation key.
 */
package kd.mmc.pom.opplugin.mro.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Blocks unaudit of MRO orders whose rows are referenced by a circuit-breaker entry with status ON
 * of an error-proofing record (pom_mroeleccontrol).
 */
public class MROOrderUnAuditCBValidator extends AbstractValidator {
    @Override
    public void validate() {
        validateCBToolStatus();
    }

    private void validateCBToolStatus() {
        // Rows of bills with another entity type are not collected, so such bills cannot be
        // blocked through their own rows.
        Set<Object> ids = new HashSet<>(8);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String entitytype = dataEntity.getString("entitytype");
            if ("pom_mroorder".equals(entitytype)) {
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject row : entry) {
                    ids.add(row.getPkValue());
                }
            }
        }

        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("entryentity.cbtoolstatus", QCP.equals, "ON");
            // Rows are matched through the base data id of the multi-select order reference, and
            // only the listed fields are loaded.
            filter.and(new QFilter("entryentity.mulorderno.fbasedataid", QCP.in, ids));
            DynamicObject[] pom_mroeleccontrols = BusinessDataServiceHelper.load("pom_mroeleccontrol", "id,billno,entryentity.cbtoolstatus,entryentity.mulorderno", filter.toArray());
            Set<String> cbOrderNo = new HashSet<>(8);
            // 获取电子防错数据对应的工单分录id，若与当前工单分录id一致，则记录该工单单号
            for (DynamicObject row : pom_mroeleccontrols) {
                DynamicObjectCollection entryentity = row.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    // A record is loaded when any of its entries is ON; only its ON entries block.
                    if (!"ON".equals(entry.getString("cbtoolstatus"))) {
                        continue;
                    }
                    DynamicObjectCollection mulorderno = entry.getDynamicObjectCollection("mulorderno");
                    for (DynamicObject mulord : mulorderno) {
                        DynamicObject fbasedataid = mulord.getDynamicObject("fbasedataid");
                        // The pk is unboxed to long and boxed again for contains, so it compares
                        // equal to the Long row ids gathered above.
                        long pkValue = (Long) fbasedataid.getPkValue();
                        if (ids.contains(pkValue)) {
                            // The head bill number of the referenced row is stored, not its id, so
                            // the final match is by bill number.
                            cbOrderNo.add(fbasedataid.getString("headbillno"));
                        }
                    }
                }
            }

            // Nothing is reported when no ON entry references these rows.
            if(cbOrderNo.isEmpty()) return;
            //防错工单：当前工单在下游断路器分录中存在打开状态时，不允许反审核并提示：下游断路器分录存在打开状态，不允许反审核
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                String billNo = extendedDataEntity.getBillNo();
                // Matching by number alone means every batch bill with a recorded number is
                // refused, with one message per bill.
                if (cbOrderNo.contains(billNo)) {
                    String errormsg = ResManager.loadKDString("下游断路器分录存在打开状态，不允许反审核", "MROOrderUnAuditCBValidator_0", "mmc-pom-opplugin", new Object[0]);
                    this.addErrorMessage(extendedDataEntity, errormsg);
                }
            }
        }
    }
}
