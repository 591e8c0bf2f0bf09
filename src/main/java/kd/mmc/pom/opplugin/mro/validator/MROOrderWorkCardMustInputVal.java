/*
 * Checks MRO order rows that carry a work card. The row must have a customer and maintenance
 * material, the card's customer must equal the row's, and the card's material type must equal the
 * model type found for the row's equipment model. A first pass reports missing and mismatched
 * customers and gathers the bills and equipment model ids that need the type check. One bd/mpdm
 * service call then maps those ids to parent types. A second pass over the gathered bills compares
 * each qualifying row.
 */
package kd.mmc.pom.opplugin.mro.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

public class MROOrderWorkCardMustInputVal extends AbstractValidator {
    public void validate() {
        Set<String> fieldSet = new HashSet<>(3);
        fieldSet.add("entryworkcard");
        fieldSet.add("entrycustomer");
        fieldSet.add("entrymaterielmtc");
        // Display names for the three pom_mroorder fields are fetched once per call and used only
        // to fill message text.
        Map<String, String> MRONameMap = QueryNameByEntityUtils.queryNameMap(fieldSet, "pom_mroorder");
        String workCardName = MRONameMap.get("entryworkcard");
        String customerName = MRONameMap.get("entrycustomer");
        String materielMTCName = MRONameMap.get("entrymaterielmtc");
        // The set keeps the three order keys and gains two, and all five are queried on
        // mpdm_mrocardroute. Only customer and materialtype are read from that map.
        fieldSet.add("customer");
        fieldSet.add("materialtype");
        Map<String, String> cardNameMap = QueryNameByEntityUtils.queryNameMap(fieldSet, "mpdm_mrocardroute");
        String cardCustomerName = cardNameMap.get("customer");
        String cardMaterialTypeName = cardNameMap.get("materialtype");
        String MTCEquipModelName = QueryNameByEntityUtils.queryName("maintenequipmodel", "mpdm_materialmtcinfo");
        String EquipModelMPDName = QueryNameByEntityUtils.queryName("modelmpdone", "mpdm_mrtype");

        List<Long> equipModelIds = new ArrayList<>(10);
        List<ExtendedDataEntity> needVerifyData = new ArrayList<>(10);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject row : entry) {
                DynamicObject workCard = row.getDynamicObject("workcard");
                DynamicObject customer = row.getDynamicObject("customer");
                DynamicObject materielMTC = row.getDynamicObject("materielmtc");
                if (workCard != null) {
                    // Customer and maintenance material are required together. Either one missing
                    // gives one message and skips every further check for that row.
                    if (customer == null || materielMTC == null) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当%1$s有值时，%2$s与%3$s必录。",
                                "MROOrderWorkCardMustInputVal_0", "mmc-pom-opplugin", new Object[0]), workCardName, customerName, materielMTCName));
                    } else {
                        DynamicObject cardCustomer = workCard.getDynamicObject("customer");
                        if (cardCustomer != null) {
                            Long cardCustomerId = (Long) cardCustomer.getPkValue();
                            Long customerId = (Long) customer.getPkValue();

                            //工卡客户信息与MRO工单客户信息一致
                            if (!cardCustomerId.equals(customerId)) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s的%2$s与%3$s不相等。",
                                        "MROOrderWorkCardMustInputVal_1", "mmc-pom-opplugin", new Object[0]), workCardName, cardCustomerName, customerName));
                            }
                        }
                        // The type check still runs after a customer mismatch, so one row can add
                        // two messages.
                        DynamicObject materialType = workCard.getDynamicObject("materialtype");
                        // A bill is listed once, however many of its rows qualify, so each row is
                        // checked once.
                        if (materialType != null) {
                            //检查机型与工卡适用机型是否匹配
                            if (!needVerifyData.contains(dataEntity)) {
                                needVerifyData.add(dataEntity);
                            }

                            DynamicObject equipModel = materielMTC.getDynamicObject("maintenequipmodel");
                            Long equipModelId = (Long) equipModel.getPkValue();
                            // Ids are collected per row and may repeat; the list goes to the
                            // service as it is.
                            equipModelIds.add(equipModelId);
                        }
                    }
                }
            }
        }

        // One remote call covers every collected model. The result maps each equipment model id to
        // type keys and ids, of which only modelmpdone is read. Example: a row on model 77 whose
        // map has modelmpdone 502 is reported when the card type is 501 and passes when it is 502.
        Map<Long, Map<String, Long>> parents = (Map<Long, Map<String, Long>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMrTypeConfigModelService", "getParentTypesMap", new Object[]{equipModelIds});
        for (ExtendedDataEntity dataEntity : needVerifyData) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("treeentryentity");
            // Every row of a gathered bill is visited again. The skips below keep exactly the rows
            // that contributed a model id in the first pass.
            for (DynamicObject row : entry) {
                DynamicObject workCard = row.getDynamicObject("workcard");
                //只校验带工卡适用机型和维修机身的分录
                if (workCard == null) {
                    continue;
                }

                DynamicObject materialType = workCard.getDynamicObject("materialtype");
                if (materialType == null) {
                    continue;
                }
                Long materialTypeId = (Long) materialType.getPkValue();

                // Rows without a customer were refused above and their models never queried.
                DynamicObject materielMTC = row.getDynamicObject("materielmtc");
                if (materielMTC == null || row.getDynamicObject("customer") == null) {
                    continue;
                }
                DynamicObject equipModel = materielMTC.getDynamicObject("maintenequipmodel");
                Long equipModelId = (Long) equipModel.getPkValue();

                Map<String, Long> parent = parents.get(equipModelId);
                Long modelMPDone = parent.get("modelmpdone");
                // A missing modelmpdone entry leaves modelMPDone null, which never equals the card
                // type, so the row is reported.
                if (!materialTypeId.equals(modelMPDone)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s的%2$s与%3$s的%4$s对应的%5$s不相等。",
                            "MROOrderWorkCardMustInputVal_2", "mmc-pom-opplugin", new Object[0]), workCardName, cardMaterialTypeName, materielMTCName, MTCEquipModelName, EquipModelMPDName));
                }
            }
        }
    }
}
