// Stand-in replacement for the other application's library (kd.bd.mpdm): result of a chapter-code (file code) check.
package kd.bd.mpdm.common.wordcard.consts;

/**
 * Whether a chapter code is allowed, and the reason when it is not.
 */
public class FileCodeEntity {
    private final boolean allowed;
    private final String errMsg;

    public FileCodeEntity(boolean allowed, String errMsg) {
        this.allowed = allowed;
        this.errMsg = errMsg;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
