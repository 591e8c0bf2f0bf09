// Stand-in replacement for the other application's library (kd.bd.mpdm): value comparisons.
package kd.bd.mpdm.common.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Value comparisons.
 */
public class CommonUtils {

    /**
     * Two references are equal when both are empty, or both are set with the same pk (compared as
     * text, so a Long and an Integer pk of the same value match).
     */
    public static boolean isEqualsDynamicObject(DynamicObject a, DynamicObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(String.valueOf(a.getPkValue()), String.valueOf(b.getPkValue()));
    }

    /**
     * Text equality where null and "" count as the same value.
     */
    public static boolean isEqualsString(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }
}
