// Stand-in for the host platform (kd.bos): conversion engine event args, a plain replacement, not the platform.
package kd.bos.entity.botp.plugin.args;

/** Args of a conversion event that carries nothing the plug-ins read. */
public class BeforeBuildGroupModeEventArgs {
}
