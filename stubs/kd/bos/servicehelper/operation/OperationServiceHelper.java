// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.store.Operations;

/** Runs an operation with the plug-ins and validators the metadata binds to the form and key. */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pksOrRecords,
            OperateOption option) {
        return Operations.execute(operationKey, entity, pksOrRecords, option);
    }
}
