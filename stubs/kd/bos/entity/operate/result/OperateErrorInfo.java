// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** An error or warning of an operation. */
public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(Object pkValue, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
