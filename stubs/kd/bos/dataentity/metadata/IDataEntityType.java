// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.dataentity.metadata;

/** An entity type. */
public interface IDataEntityType {
    String getName();
}
