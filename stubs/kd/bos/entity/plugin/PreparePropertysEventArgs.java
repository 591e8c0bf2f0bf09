// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields an operation's plug-in asks to be loaded (the stand-in loads whole records anyway). */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
