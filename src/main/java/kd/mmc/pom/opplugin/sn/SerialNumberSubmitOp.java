package kd.mmc.pom.opplugin.sn;

import java.util.Arrays;

import kd.bd.mpdm.business.mftorder.SerialNumberHelper;
import kd.bd.mpdm.opplugin.sn.val.SerialNumberSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @description: 序列号提交 操作插件
 */
public class SerialNumberSubmitOp extends AbstractOperationServicePlugIn {

    private boolean isFromDataBase = true;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("treeentryentity.materielinv");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null || dataEntities.length == 0 ) {
            return;
        }
        // The batch is treated as loaded from the database when any of its entities is.
        isFromDataBase = Arrays.stream(dataEntities).anyMatch(dataEntity -> dataEntity.getDataEntityState().getFromDatabase());

        // 更新模式下进行规则校验
        if(isFromDataBase) {
            // The save validator is added only when an entity of the batch already exists in the
            // database; a batch of new entities is submitted without it.
            e.addValidator(new SerialNumberSaveValidator());
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This reads index 0 without checking for an empty array, unlike onAddValidators. The
        // field is set here but not read anywhere in this class.
        isFromDataBase = e.getDataEntities()[0].getDataEntityState().getFromDatabase();
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // This runs after the transaction, so the "submit" service call happens only once the
        // submit has been saved.
        SerialNumberHelper.operateCallSNSerivce(e.getDataEntities(), "submit");
    }
}
