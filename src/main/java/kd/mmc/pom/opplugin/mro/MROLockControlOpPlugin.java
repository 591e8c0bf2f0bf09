/*
 * Maintains tag counts on lock-control bills and saves tag installation and removal. On save, each
 * entry's subentryentity tags are counted into enttagcount and an installed/total text. The header
 * notremoveqty counts the entries whose entbizstatus is A. For installtag and removetag, the bills
 * are saved directly after the loop; deletetags and audit do nothing here.
 * MROLockControlValidatorPlugin is registered as the validator.
 */
package kd.mmc.pom.opplugin.mro;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.opplugin.mro.validator.MROLockControlValidatorPlugin;

/**
 * 锁定控制操作类
 *
 */
public class MROLockControlOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Requests the header, entry and tag fields that beginOperationTransaction reads or
        // writes.
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("lockinfo");
        e.getFieldKeys().add("lockinfo.number");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("tagcount");
        e.getFieldKeys().add("tagcountdesc");
        e.getFieldKeys().add("notremoveqty");
        e.getFieldKeys().add("entryentity.enttagcount");
        e.getFieldKeys().add("entryentity.tagcdesc");
        e.getFieldKeys().add("entryentity.entbizstatus");
        // 挂签表
        e.getFieldKeys().add("subentryentity.entrycreatedate");
        e.getFieldKeys().add("subentryentity.entryremovedate");
        e.getFieldKeys().add("subentryentity.isremove");
        e.getFieldKeys().add("subentryentity.person");
        e.getFieldKeys().add("subentryentity.tag");
        e.getFieldKeys().add("subentryentity.professional");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加操作校验插件
        e.addValidator(new MROLockControlValidatorPlugin());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataArray = e.getDataEntities();
        boolean needsave = false;
        for (int i = 0; i < dataArray.length; i++) {
            DynamicObject obj = dataArray[i];

            switch (e.getOperationKey()) {
                case "installtag":// 安装挂签
                    // needsave is set per bill, but the save after the loop covers the whole array
                    // once.
                    needsave = true;
                    break;

                case "removetag":// 拆除摘牌
                    needsave = true;
                    break;

                // There is no explicit save here; the recomputed values are set on the entities
                // that the save operation is processing.
                case "save":
                    // 重新计算挂牌数和未拆除数量
                    DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entryentity");
                    int notremoveqty = 0;
                    for (DynamicObject entry : entrys) {
                        int tagcount = 0;
                        // 明细
                        tagcount = entry.getDynamicObjectCollection("subentryentity").size();
                        entry.set("enttagcount", tagcount);

                        int tagInstallcount = 0;
                        // 获取明细未拆除的个数
                        for (int j = 0; j < tagcount; j++) {
                            // A tag counts as installed when isremove is false; for example, 3
                            // tags with 1 removed gives tagcdesc 2/3.
                            if (!entry.getDynamicObjectCollection("subentryentity").get(j)
                                    .getBoolean("isremove")) {
                                tagInstallcount++;
                            }
                        }
                        entry.set("tagcdesc", tagInstallcount + "/" + tagcount);
                        // 业务状态
                        String entbizstatus = entry.getString("entbizstatus");
                        // This counts entries, not tags: each entry in status A adds one, whatever
                        // its tag counts.
                        if (StringUtils.equals("A", entbizstatus)) {
                            notremoveqty++;
                        }
                    }
                    //未拆除数量
                    obj.set("notremoveqty", new BigDecimal(notremoveqty));
                    break;

                case "deletetags":
                case "audit":
                default:
                    break;
            }

        }
        if (needsave) {
            SaveServiceHelper.save(dataArray);
        }
    }
}
