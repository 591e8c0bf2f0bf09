// Stand-in for the host platform (kd.bos): conversion engine, a plain replacement, not the platform.
package kd.bos.entity.botp.runtime;

/** Arguments of ConvertServiceHelper.push. */
public class PushArgs extends ConvertArgs {
}
