/*
 * Reads an id from a reference object or a raw value, mapping a missing id to 0, and tests whether
 * an id is set.
 */
package kd.mmc.pom.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象取值工具类
 */
public class PomDyObjUtil {

    /**
     * 取引用对象（或直接给出的内码）的内码，空时返回0
     */
    public static Long getDyObjId(Object refOrId) {
        if (refOrId == null) {
            return 0L;
        }
        Object pk = refOrId instanceof DynamicObject ? ((DynamicObject) refOrId).getPkValue() : refOrId;
        if (pk == null || "".equals(pk.toString().trim())) {
            return 0L;
        }
        // Numbers are narrowed with longValue, and other values are parsed as trimmed text, so "
        // 12 " gives 12, while non-numeric text throws NumberFormatException.
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
    }

    /**
     * 内码非空且不为0
     */
    public static boolean isNotEmptyId(Long id) {
        return id != null && id.longValue() != 0L;
    }
}
