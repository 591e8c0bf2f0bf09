// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.dataentity.entity;

/** Marker for data entities. */
public interface IDataEntityBase {
}
