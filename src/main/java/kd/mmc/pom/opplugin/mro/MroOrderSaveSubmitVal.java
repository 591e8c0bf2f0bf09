/*
 * On save or submit, adds an error to a bill for each treeentryentity row whose project already
 * has an actual finish date. The message names the bill number, the caption of the project field,
 * the project name and the bill type's display name.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.Date;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 检修单据保存提交验证
 */
public class MroOrderSaveSubmitVal extends AbstractValidator {


    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if ("save".equals(operate) || "submit".equals(operate)) {


            for (int i = 0; i < this.dataEntities.length; i++) {

                DynamicObject row = this.dataEntities[i].getDataEntity();
                //获取单据显示名称
                LocaleString displayName = row.getDataEntityType().getDisplayName();
                // This is the display name in the current locale. It fills the last message
                // argument, so the message names the bill type being created.
                String localeValue = displayName.getLocaleValue();
                DynamicObjectCollection treeentryentityCollection = row.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entity:treeentryentityCollection) {
                    //获取车间项目
                    DynamicObject project = entity.getDynamicObject("project");
                    if(project != null){
                        //获取实际完成日期
                        Date date = project.getDate("realfinshdate");
                        //获取单据名称
                        String projectName = QueryNameByEntityUtils.queryName("project", "pom_mroorder");
                        // Any non-null date blocks the bill; the date's value is not compared with
                        // anything.
                        if(date != null){
                            //实际完成日期不为空
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：“[%2$s]”%3$s的检修设备已离场，不允许创建%4$s。",
                                    "MroOrderSaveSubmitVal_0", "mmc-pom-opplugin", new Object[0]),
                                    row.get("billno"), projectName,
                                    project.getString("name"),
                                    localeValue));
                        }
                    }

                }


            }

        }
    }
}
