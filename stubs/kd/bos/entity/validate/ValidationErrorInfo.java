// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** A validation message of one record (and row). */
public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex,
            String validatorKey, String title, String message, ErrorLevel level) {
        // This stub drops the error code, both indexes and the validator key, which the platform
        // class keeps.
        super(pkValue, title, message, level);
    }
}
