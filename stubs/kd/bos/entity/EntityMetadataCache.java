// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity;

import kd.bos.store.Metadata;

/** Entity types by number. */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        return Metadata.type(number);
    }
}
