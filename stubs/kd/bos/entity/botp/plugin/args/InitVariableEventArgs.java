// Stand-in for the host platform (kd.bos): conversion engine event args, a plain replacement, not the platform.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.runtime.ConvertArgs;

/** Args of initVariable: the push arguments, with the caller's custom params. */
public class InitVariableEventArgs {
    private final ConvertArgs convertArgs;

    public InitVariableEventArgs(ConvertArgs convertArgs) {
        this.convertArgs = convertArgs;
    }

    public ConvertArgs getConvertArgs() {
        return convertArgs;
    }
}
