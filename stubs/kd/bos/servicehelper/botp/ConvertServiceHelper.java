// Stand-in for the host platform (kd.bos): conversion service, a plain replacement, not the platform.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertEngine;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

/** Pushes source bills to target bills by a convert rule of the metadata; the targets come back unsaved. */
public class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        return ConvertEngine.push(args);
    }
}
