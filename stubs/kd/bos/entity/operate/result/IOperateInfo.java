// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity.operate.result;

/** One message of an operation's result. */
public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
