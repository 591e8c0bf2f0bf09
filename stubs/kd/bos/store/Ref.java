// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.store;

/** A reference kept by the store: entity number + id. */
public final class Ref {
    public final String entity;
    public final long id;

    public Ref(String entity, long id) {
        this.entity = entity;
        this.id = id;
    }
}
