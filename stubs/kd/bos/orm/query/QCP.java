// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.orm.query;

/** Compare operators of QFilter. */
public class QCP {
    /**
     * Only two operators here; the kd.bos QCP defines more, such as like.
     */
    public static final String equals = "=";
    public static final String in = "in";
}
