// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Base data. */
public class BaseDataServiceHelper {

    /** The base data an org may use: the stand-in shares all base data with every org. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "!=", 0L);
    }
}
