// Stand-in replacement for the other application's library (kd.bd.mpdm): work-order entry plan statuses.
package kd.bd.mpdm.common.mftorder.enums;

/**
 * Plan status of a work-order entry row.
 */
public enum ManuBillPlanStatusEnum {

    /** plan confirmed */
    PLANSURE("B");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
