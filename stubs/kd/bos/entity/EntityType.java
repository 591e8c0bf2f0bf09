// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity type (a bill's entry, or, as MainEntityType, the bill). */
public class EntityType extends DynamicObjectType {

    public EntityType(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
