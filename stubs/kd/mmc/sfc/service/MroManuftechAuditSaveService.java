// Stand-in replacement for the remote service mmc/sfc MroManuftechAuditSaveService (MRO process plans).
package kd.mmc.sfc.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Saves MRO process plans (sfc_mromanuftech) whatever their status, through the given operation.
 */
public class MroManuftechAuditSaveService {

    /**
     * Runs the operation (e.g. "save") on the given process plans and returns its result.
     */
    public OperationResult saveAuditMroManuftech(DynamicObject[] mroManuftechs, String opKey) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        return OperationServiceHelper.executeOperate(opKey, "sfc_mromanuftech", mroManuftechs, option);
    }
}
