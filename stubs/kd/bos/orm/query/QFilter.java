// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.store.Convert;

/**
 * A filter: property, compare operator and value; and/or join further filters in place, evaluated left to right.
 * Property paths run through references and entries (a.b.c); numbers and numeric strings compare as numbers.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean expressValue) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.expressValue = expressValue;
    }

    public QFilter and(QFilter other) {
        nest.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nest.add(new Object[] {"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path this filter reads (stand-in internal). */
    public void collectProperties(List<String> into) {
        into.add(property);
        if (expressValue && value != null) {
            for (String term : value.toString().split("[+\\-*/]")) {
                if (!term.trim().isEmpty() && !term.trim().matches("[0-9.]+")) {
                    into.add(term.trim());
                }
            }
        }
        for (Object[] n : nest) {
            ((QFilter) n[1]).collectProperties(into);
        }
    }

    /** Evaluates the filter, reading property paths through the given reader (stand-in internal). */
    public boolean test(Function<String, Object> reader) {
        boolean result = own(reader);
        for (Object[] n : nest) {
            QFilter f = (QFilter) n[1];
            result = "and".equals(n[0]) ? result && f.test(reader) : result || f.test(reader);
        }
        return result;
    }

    private boolean own(Function<String, Object> reader) {
        Object left = property.matches("-?[0-9.]+") ? property : reader.apply(property);
        Object right = expressValue ? express(value.toString(), reader) : value;
        switch (cp) {
            case "=":
                return same(left, right);
            case "!=":
                return !same(left, right);
            case "<":
                return left != null && Convert.compare(left, right) < 0;
            case "in":
                return in(left, right);
            case "is null":
                return left == null || "".equals(left) || Convert.toLong(left) == 0L && !(left instanceof String);
            default:
                // Only =, !=, <, in and is null are evaluated in this stub, and any other operator
                // throws here, while the platform's QFilter also accepts further compare operators
                // such as >.
                throw new IllegalArgumentException("QFilter: unknown operator " + cp);
        }
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            return left == right || "".equals(left) && right == null || Convert.toLong(left) == 0L
                    && right instanceof Number && ((Number) right).longValue() == 0L;
        }
        return Convert.compare(left, right) == 0;
    }

    private static boolean in(Object left, Object values) {
        if (values == null) {
            return false;
        }
        if (values instanceof Collection) {
            for (Object v : (Collection<?>) values) {
                if (same(left, v)) {
                    return true;
                }
            }
            return false;
        }
        if (values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (same(left, Array.get(values, i))) {
                    return true;
                }
            }
            return false;
        }
        if (values instanceof String && ((String) values).contains(",")) {
            for (String v : ((String) values).split(",")) {
                if (same(left, v.trim())) {
                    return true;
                }
            }
            return false;
        }
        return same(left, values);
    }

    private static Object express(String expression, Function<String, Object> reader) {
        BigDecimal total = BigDecimal.ZERO;
        String[] terms = expression.split("(?=[+\\-])");
        for (String term : terms) {
            String t = term.trim();
            boolean minus = t.startsWith("-");
            if (t.startsWith("+") || t.startsWith("-")) {
                t = t.substring(1).trim();
            }
            BigDecimal v = t.matches("[0-9.]+") ? new BigDecimal(t) : Convert.toDecimal(reader.apply(t));
            v = v == null ? BigDecimal.ZERO : v;
            total = minus ? total.subtract(v) : total.add(v);
        }
        return total;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nest.isEmpty() ? "" : " " + nest.size() + " more");
    }
}
