// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.exception;

/** An error code and its message pattern. */
public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        // This stub ignores the code, unlike the platform's ErrorCode, which keeps it for
        // getCode().
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
