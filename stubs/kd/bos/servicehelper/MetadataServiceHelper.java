// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.store.Metadata;

/** Entity types by number. */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String number) {
        return Metadata.type(number);
    }
}
