// Stand-in replacement for the other application's library (kd.bd.mpdm): product type of a work-order row.
package kd.bd.mpdm.common.mftorder.enums;

/**
 * Values of the work-order row field producttype.
 */
public enum ManuBillProductTypeEnum {
    /** Main product. */
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
