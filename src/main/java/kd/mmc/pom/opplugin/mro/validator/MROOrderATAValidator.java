/*
 * Checks each tree-entry row's chapter number (ata) on an MRO order through
 * DocTypeParamHelper.validFileCode. The check uses the row's project, maintenance material,
 * chapter type and customer, and adds the helper's own error text for each row it rejects.
 */
package kd.mmc.pom.opplugin.mro.validator;

import kd.bd.mpdm.common.wordcard.consts.FileCodeEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.pom.business.mroorder.DocTypeParamHelper;

public class MROOrderATAValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject row : entry) {
                String ata = row.getString("ata");
                DynamicObject project = row.getDynamicObject("project");
                DynamicObject materielmtc = row.getDynamicObject("materielmtc");
                DynamicObject atatype = row.getDynamicObject("atatype");
                DynamicObject customer = row.getDynamicObject("customer");
                // Only an exactly empty string skips the row; any other value, whitespace
                // included, is validated.
                if ("".equals(ata)) continue;
                FileCodeEntity fileCode = DocTypeParamHelper.validFileCode(ata, project, materielmtc, atatype, customer, "pom_mroorder");
                // The reason text comes from fileCode.getErrMsg(), and several failing rows give
                // several messages on the same bill.
                if (!fileCode.isAllowed()) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("章节号录入，%1$s", "MROOrderATAValidator_0",
                            "mmc-pom-opplugin", new Object[0]), fileCode.getErrMsg()));
                }
            }
        }
    }
}
