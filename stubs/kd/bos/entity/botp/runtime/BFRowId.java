// Stand-in for the host platform (kd.bos): conversion engine, a plain replacement, not the platform.
package kd.bos.entity.botp.runtime;

/** One side of a link row: the bill's main table id, the bill id and the row id. */
public class BFRowId {
    private final Long mainTableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }
}
