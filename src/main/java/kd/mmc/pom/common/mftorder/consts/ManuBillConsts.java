package kd.mmc.pom.common.mftorder.consts;

/**
 * 生产工单常量：变更单按变更类型带回工单分录的字段
 */
public class ManuBillConsts {

    /**
     * Entry fields that a modify change (type "b") writes back onto the work-order entry. The
     * fields that must match the order (material, BOM, route, version, units, department, quality
     * org, product type) are checked by the save validator and are not among them.
     */
    private static final String[] MODIFY_ENTRY_FIELDS = new String[] {"qty", "baseqty", "planbegintime",
        "planendtime", "inwarmax", "inwarmin", "repmaxqty", "isconreportqty"};

    /**
     * Returns the entry fields of the given change type ("b" = modify); other types have none.
     */
    public static String[] getEntryFields(String changeType) {
        // Matching ignores case, so "B" also counts as modify. Null and other types get an empty
        // array, never null.
        if ("b".equalsIgnoreCase(changeType)) {
            // Returns a copy, so a caller changing the result cannot alter the shared array.
            return MODIFY_ENTRY_FIELDS.clone();
        }
        return new String[0];
    }
}
