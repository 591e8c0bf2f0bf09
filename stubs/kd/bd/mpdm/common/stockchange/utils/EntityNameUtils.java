// Stand-in replacement for the other application's library (kd.bd.mpdm): entity names of one bill family.
package kd.bd.mpdm.common.stockchange.utils;

/**
 * Gives the entity number of a related bill of the same family: kind 0 the order, 1 the stock bill
 * (component list), 2 the operation plan.
 */
public class EntityNameUtils {

    /** One family a row: order, stock bill, operation plan. */
    private static final String[][] FAMILIES = {
        {"pom_mftorder", "pom_mftstock", "sfc_manftech"},
        {"pom_mroorder", "pom_mrostock", "sfc_mromanuftech"},
    };

    /**
     * The entity of kind toKind in the family where entity is of kind fromKind; null when no family
     * holds it.
     */
    public static String getEntityName(int fromKind, int toKind, String entity) {
        for (String[] family : FAMILIES) {
            if (family[fromKind].equals(entity)) {
                return family[toKind];
            }
        }
        return null;
    }
}
