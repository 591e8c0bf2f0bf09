/*
 * Converts id sets to strings and evaluates a process activity's quantity formula against a
 * sub-entry row with a small recursive-descent parser. runFormula calls sum, which calls product,
 * which calls factor, and factor goes back into sum for parentheses, so * and / bind tighter than
 * + and -. All levels share one cursor, pos[0], held in a one-element array so that each level's
 * advance is seen by the others. skipBlank moves the cursor past spaces before each operator or
 * token.
 */
package kd.mmc.pom.common.manufacture.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生产任务汇报单工具类
 */
public class MftOrderReportUtils {

    /**
     * Long集合转换为字符串集合（空元素跳过）
     */
    public static Set<String> convertLongToStringSet(Set<Long> longSet) {
        // Null input and null elements both add nothing, and the result is always a new mutable
        // set.
        Set<String> result = new HashSet<>(16);
        if (longSet == null) {
            return result;
        }
        for (Long value : longSet) {
            if (value != null) {
                result.add(value.toString());
            }
        }
        return result;
    }

    /**
     * 按作业的数量公式（formula，如 "repbaseqty * 8"）计算实际产量：支持 + - * /、括号、数字和子分录字段；
     * 没有公式时为 0，公式写错时抛出异常
     */
    public static BigDecimal runFormula(DynamicObject subRow, DynamicObject processActivity) {
        // A null activity is treated as an empty formula and gives 0.
        String formula = processActivity == null ? "" : processActivity.getString("formula");
        if (formula.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        int[] pos = {0};
        BigDecimal value = sum(formula, pos, subRow);
        skipBlank(formula, pos);
        // Text left after the top-level sum, such as the ')' in "2)" or the 'x' in "2 x", means
        // the formula was not fully read, so it is rejected.
        if (pos[0] < formula.length()) {
            throw new IllegalArgumentException(formula);
        }
        return value;
    }

    private static BigDecimal sum(String f, int[] pos, DynamicObject row) {
        BigDecimal value = product(f, pos, row);
        while (skipBlank(f, pos) && (f.charAt(pos[0]) == '+' || f.charAt(pos[0]) == '-')) {
            char op = f.charAt(pos[0]++);
            BigDecimal next = product(f, pos, row);
            value = op == '+' ? value.add(next) : value.subtract(next);
        }
        return value;
    }

    private static BigDecimal product(String f, int[] pos, DynamicObject row) {
        BigDecimal value = factor(f, pos, row);
        while (skipBlank(f, pos) && (f.charAt(pos[0]) == '*' || f.charAt(pos[0]) == '/')) {
            char op = f.charAt(pos[0]++);
            BigDecimal next = factor(f, pos, row);
            // Division keeps 10 decimal places, rounds half up and drops trailing zeros, so 10 / 4
            // gives 2.5 and 1 / 3 gives 0.3333333333. A zero divisor throws ArithmeticException.
            value = op == '*' ? value.multiply(next) : value.divide(next, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return value;
    }

    private static BigDecimal factor(String f, int[] pos, DynamicObject row) {
        if (!skipBlank(f, pos)) {
            throw new IllegalArgumentException(f);
        }
        char c = f.charAt(pos[0]);
        if (c == '(') {
            pos[0]++;
            BigDecimal value = sum(f, pos, row);
            if (!skipBlank(f, pos) || f.charAt(pos[0]++) != ')') {
                throw new IllegalArgumentException(f);
            }
            return value;
        }
        // Unary minus applies to one factor only, so "-2 * 3" is (-2) * 3 and "--2" is 2.
        if (c == '-') {
            pos[0]++;
            return factor(f, pos, row).negate();
        }
        int start = pos[0];
        while (pos[0] < f.length() && (Character.isLetterOrDigit(f.charAt(pos[0])) || f.charAt(pos[0]) == '.' || f.charAt(pos[0]) == '_')) {
            pos[0]++;
        }
        String token = f.substring(start, pos[0]);
        if (token.isEmpty()) {
            throw new IllegalArgumentException(f);
        }
        // A token that starts with a digit is a number literal such as "1.5". Any other token is
        // read as a field of the sub-entry row, so "repbaseqty * 8" with repbaseqty 3 gives 24.
        return Character.isDigit(token.charAt(0)) ? new BigDecimal(token) : row.getBigDecimal(token);
    }

    /**
     * Only the space character is skipped. The return value tells whether a character remains, and
     * callers use it as their end-of-input test.
     */
    private static boolean skipBlank(String f, int[] pos) {
        while (pos[0] < f.length() && f.charAt(pos[0]) == ' ') {
            pos[0]++;
        }
        return pos[0] < f.length();
    }
}
