/*
 * Walks each bill's entry rows and the tag sub-rows nested in each, checking the removal dates.
 * During removetag a tag flagged as removed must have a removal date; under any operation a
 * removal date earlier than the tag's creation date is an error. Messages report the 1-based row
 * and tag positions taken from the loop indices, not any stored seq field.
 */
package kd.mmc.pom.opplugin.mro.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 锁定控制校验：已拆除的挂签在拆除摘牌时必须有拆除日期，拆除日期不能早于挂签日期。
 */
public class MROLockControlValidatorPlugin extends AbstractValidator {

    @Override
    public void validate() {
        // Read once because the operate key is shared by the whole batch.
        boolean removeTag = "removetag".equals(this.getOperateKey());
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObjectCollection entrys = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObjectCollection tags = entrys.get(i).getDynamicObjectCollection("subentryentity");
                for (int j = 0; j < tags.size(); j++) {
                    DynamicObject tag = tags.get(j);
                    Date createDate = tag.getDate("entrycreatedate");
                    Date removeDate = tag.getDate("entryremovedate");
                    // The two checks are exclusive per tag; when the removal date is null the
                    // ordering check could not fire anyway.
                    if (removeTag && tag.getBoolean("isremove") && removeDate == null) {
                        // Indices are shifted to count from one, so the third tag of the first row
                        // is reported as row 1, tag 3.
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行第%2$s个挂签已拆除，拆除日期必录。",
                                "MROLockControlValidatorPlugin_0", "mmc-pom-opplugin", new Object[0]), i + 1, j + 1));
                    } else if (createDate != null && removeDate != null && removeDate.before(createDate)) {
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行第%2$s个挂签的拆除日期不能早于挂签日期。",
                                "MROLockControlValidatorPlugin_1", "mmc-pom-opplugin", new Object[0]), i + 1, j + 1));
                    }
                }
            }
        }
    }
}
