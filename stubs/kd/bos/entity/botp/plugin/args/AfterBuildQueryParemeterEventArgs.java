// Stand-in for the host platform (kd.bos): conversion engine event args, a plain replacement, not the platform.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

/** Args of afterBuildQueryParemeter: the plug-ins name extra source fields to read. */
public class AfterBuildQueryParemeterEventArgs {
    private final Set<String> srcFields = new LinkedHashSet<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }

    public Set<String> getSrcFields() {
        return srcFields;
    }
}
