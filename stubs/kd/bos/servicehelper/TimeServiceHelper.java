// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper;

import java.util.Date;

/** The clock. */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
