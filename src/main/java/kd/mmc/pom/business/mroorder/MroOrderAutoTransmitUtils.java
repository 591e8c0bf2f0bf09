/*
 * Runs an operation such as audit or release on a set of maintenance orders in the calling thread,
 * collecting the ids that succeeded and readable error text. getOperateOption supplies options
 * that set the rights flag and suppress warnings and interaction, so the operation can finish
 * without a user answering prompts.
 */
package kd.mmc.pom.business.mroorder;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 检修工单自动后续操作工具
 */
public class MroOrderAutoTransmitUtils {

    /**
     * 自动执行检修工单后续操作时使用的操作参数：跳过权限、警告与交互
     */
    public static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        return option;
    }

    /**
     * 在当前线程中对检修工单执行后续操作（审核、下达）：成功的单据id放入succeeded（可为空），失败信息带单号追加到error
     */
    public static void autoAuditMroOrderNoThread(Set<Long> orderIds, Map<Long, String> orderNameMap,
            Set<Long> succeeded, StringBuilder error, String operateKey, String entityNumber) {
        // A null or empty id set returns before the operation service is called, leaving succeeded
        // and error untouched.
        if (orderIds == null || orderIds.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityNumber,
                orderIds.toArray(), getOperateOption());
        if (succeeded != null) {
            for (Object pk : result.getSuccessPkIds()) {
                succeeded.add(Long.valueOf(pk.toString()));
            }
        }
        if (!result.isSuccess()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                Object pk = info.getPkValue();
                String billno = pk == null ? null : orderNameMap.get(Long.valueOf(pk.toString()));
                String message = info.getMessage();
                // A message is prefixed with the bill number unless it already starts with it.
                // Example: for bill MO001, "qty invalid" becomes "MO001：qty invalid". Messages
                // without a known bill number are appended unprefixed.
                boolean named = billno == null || (message != null && message.startsWith(billno));
                error.append(error.length() > 0 ? "\n" : "").append(named ? "" : billno + "：").append(message);
            }
            // When the result failed without detail infos, the overall message is appended
            // instead, so a failure still adds a line.
            if (result.getAllErrorOrValidateInfo().isEmpty()) {
                error.append(error.length() > 0 ? "\n" : "").append(result.getMessage());
            }
        }
    }
}
