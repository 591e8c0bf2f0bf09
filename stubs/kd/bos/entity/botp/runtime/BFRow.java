// Stand-in for the host platform (kd.bos): conversion engine, a plain replacement, not the platform.
package kd.bos.entity.botp.runtime;

/** A link read back from the link tables: the row and its source row. */
public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getSId() {
        return sId;
    }
}
