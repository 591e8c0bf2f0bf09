// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity.validate;

/** How grave a message is. */
public enum ErrorLevel {
    Error, Warning, FatalError
}
