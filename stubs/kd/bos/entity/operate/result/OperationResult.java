// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/** What an operation did: success, the ids it went through for, and every message. */
public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        if (!success) {
            return false;
        }
        for (IOperateInfo info : infos) {
            if (!(info instanceof OperateErrorInfo) || ((OperateErrorInfo) info).getLevel() != ErrorLevel.Warning) {
                return false;
            }
        }
        return true;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        if (message != null) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : infos) {
            sb.append(sb.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        infos.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }
}
