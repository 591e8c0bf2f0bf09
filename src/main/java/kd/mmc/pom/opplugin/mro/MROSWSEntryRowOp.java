/*
 * Turns a row command on pom_mroswsback into a rowop operation on the selected entries. It reads
 * their ids from the "selectentryids" option and loads the matching pom_mroswsback records. If any
 * exist, it runs rowop on them and forwards the triggering key under "operationKey", the variable
 * MROSWSEntryBackRowOp reads. A failed rowop throws KDBizException with the error detail.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Description 维修服务委托单表体-行操作后续处理
 */
public class MROSWSEntryRowOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billentry.entrystatus");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("billentry.entryauditor");
        e.getFieldKeys().add("billentry.entryauditdate");
        e.getFieldKeys().add("sorderno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Set<Long> selectEntryIds = new HashSet<>(16);
        // The option holds ids joined by commas with no spaces, so "101,102" becomes {101, 102};
        // any other token makes Long.parseLong throw NumberFormatException. A missing option
        // leaves the set empty.
        String selectEntryIdStrs = this.getOption().getVariableValue("selectentryids", "");
        if (StringUtils.isNotEmpty(selectEntryIdStrs)) {
            String[] arrays = selectEntryIdStrs.split(",");
            for (String string : arrays) {
                selectEntryIds.add(Long.parseLong(string));
            }
        }
        QFilter entryQFilter = new QFilter("id", QCP.in, selectEntryIds);
        // The load serves only as a check that at least one id exists; rowop is then run on every
        // parsed id.
        DynamicObject[] mroswsback = BusinessDataServiceHelper.load("pom_mroswsback", "billno,entrystatus",
                entryQFilter.toArray());
        if (null != mroswsback && mroswsback.length > 0) {
            //执行操作
            OperateOption option = OperateOption.create();
            option.setVariableValue("operationKey", e.getOperationKey());
            // 对选中的分录执行行操作，并传递原操作标识
            OperationResult result = OperationServiceHelper.executeOperate("rowop",
                    "pom_mroswsback", selectEntryIds.toArray(), option);
            if (!result.isSuccess()) {
                throw new KDBizException(new ErrorCode("MROSWSEntryRowOp",
                        String.format(ResManager.loadKDString("操作失败:%1$s", "MROSWSEntryRowOp_0",
                                "mmc-pom-opplugin", new Object[0]), OrderOpUtils.getErrDetail(result))));
            }
        }
    }

}
