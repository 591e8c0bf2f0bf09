// Stand-in for the host platform (kd.bos): conversion engine, a plain replacement, not the platform.
package kd.bos.entity.botp.runtime;

/** A link read back from the link tables: its source side. */
public class BFRow {
    private final BFRowId sId;

    public BFRow(BFRowId sId) {
        this.sId = sId;
    }

    public BFRowId getSId() {
        return sId;
    }
}
