// Stand-in for the host platform (kd.bos): conversion engine, a plain replacement, not the platform.
package kd.bos.entity.botp.runtime;

/** One side of a link row: the bill's main table id. */
public class BFRowId {
    private final Long mainTableId;

    public BFRowId(Long mainTableId) {
        this.mainTableId = mainTableId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }
}
