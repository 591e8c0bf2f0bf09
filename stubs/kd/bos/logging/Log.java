// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.logging;

/** A logger. */
public interface Log {
    void info(String message);

    void info(String message, Throwable t);

    void error(String message);

    void error(Throwable t);
}
