/*
 * Reports components that appear on more than one line with the same sequence, operation number
 * and configured code within one detail collection of a bill. validate passes each bill to
 * sameMftMaterial, which runs the same duplicate check over the return, scrap and requisition
 * details. Each collection is checked separately, so the same key in two different collections is
 * not a duplicate. A duplicated key yields one error however many times it repeats.
 */
package kd.mmc.pom.opplugin.orderrestructure.val;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 同一序列号、工序号下，组件不能重复多次校验
 */
public class OrderRestructureSameMftMaterialVal extends AbstractValidator{

    @Override
    public void validate() {
        // 校验同一序列号、工序号、配置号下，组件不能重复
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            sameMftMaterial(extendedDataEntity);
        }
    }

    private void sameMftMaterial(ExtendedDataEntity dataEntity) {

        DynamicObject restructureBill = dataEntity.getDataEntity();
        // 组件退料明细的校验
        checkSameMftMaterial(restructureBill, "retstockentry", "retmftmaterial", "retoprparent", "retoprno", "retconfiguredcode"
                ,ResManager.loadKDString("组件退料明细", "OrderRestructureSameMftMaterialVal_0", "mmc-pom-opplugin")
                ,dataEntity);

        // 组件报废明细的校验
        checkSameMftMaterial(restructureBill, "scrapstockentry", "scrapmftmaterial", "scrapoprparent", "scrapoprno", "scrapconfiguredcode"
                ,ResManager.loadKDString("组件报废明细", "OrderRestructureSameMftMaterialVal_1", "mmc-pom-opplugin")
                ,dataEntity);

        // 组件领料明细的校验
        checkSameMftMaterial(restructureBill, "mrqstockentry", "mrqmftmaterial", "mrqoprparent", "mrqoprno", "mrqconfiguredcode"
                ,ResManager.loadKDString("组件领料明细", "OrderRestructureSameMftMaterialVal_2", "mmc-pom-opplugin")
                ,dataEntity);

    }

    /**
     * Keeps two per-collection sets: keys seen so far and keys already reported. The first
     * occurrence of a key is only recorded, the second adds the error and marks the key as
     * reported, and later ones add nothing. For example, three lines with the same component,
     * sequence 1 and operation 10 give exactly one message.
     */
    private void checkSameMftMaterial(DynamicObject restructureBill, String entryEntity, String mftMaterialEntity, String oprParentEntity, String oprNoEntity, String configuredCodeEntity
            ,String entryName, ExtendedDataEntity dataEntity) {
        if (null != restructureBill) {
            Set<String> scrapCombineString = new HashSet<String>(16);
            Set<String> repeatScrapCombineString = new HashSet<String>(16);

            // 组件退料明细或报废明细或领料明细
            DynamicObjectCollection retEntrys = restructureBill.getDynamicObjectCollection(entryEntity);
            for (DynamicObject retEntry : retEntrys) {
                // 组合情况
                StringBuilder sb = new StringBuilder();
                // 组件
                DynamicObject mftMaterial = retEntry.getDynamicObject(mftMaterialEntity);
                // A missing component drops its labelled part from the key, so lines without a
                // component compare equal to one another when the other parts match.
                if (null != mftMaterial) {
                    sb.append("mftMaterial").append(mftMaterial.getLong("id"));
                }

                // 序列号
                String oprparent = retEntry.getString(oprParentEntity);
                sb.append("oprparent").append(oprparent);
                // 工序号
                String oprno = retEntry.getString(oprNoEntity);
                sb.append("oprno").append(oprno);

                // 物料配置号
                DynamicObject configuredCode = retEntry.getDynamicObject(configuredCodeEntity);
                // A missing configured code omits this part instead of appending 0, so lines
                // without a configured code share a key only with each other.
                if (null != configuredCode) {
                    sb.append("configuredCode").append(configuredCode.getLong("id"));
                }

                // 校验
                if (scrapCombineString.contains(sb.toString())) {
                    if (!repeatScrapCombineString.contains(sb.toString())) {
                        String errorInfo = String.format(
                                ResManager.loadKDString("%1$s在同一个序列（%2$s）、工序号（%3$s）、组件配置号（%4$s）存在相同的组件（%5$s）。", "OrderRestructureSameMftMaterialVal_4", "mmc-pom-opplugin"),
                                entryName, oprparent, oprno, null == configuredCode ? "" : configuredCode.getString("number"), null == mftMaterial ? "" : (null == mftMaterial.getDynamicObject("masterid") ? "" : mftMaterial.getDynamicObject("masterid").getString("name")));
                        addErrorMessage(dataEntity, errorInfo);
                        repeatScrapCombineString.add(sb.toString());
                    }
                } else {
                    scrapCombineString.add(sb.toString());
                }
            }
        }
    }
}
