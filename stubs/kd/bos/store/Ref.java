// Internals of the host stand-in (stubs/kd/bos): no package of the host platform; the stand-in's own store and engines.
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
