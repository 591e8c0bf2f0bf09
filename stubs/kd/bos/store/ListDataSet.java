// Internals of the host stand-in (stubs/kd/bos): no package of the host platform; the stand-in's own store and engines.
package kd.bos.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

/** A DataSet over rows held in memory. */
public class ListDataSet implements DataSet {
    private final List<Map<String, Object>> rows;
    private int cursor;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(cursor++));
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public DataSet top(int n) {
        return new ListDataSet(new ArrayList<>(rows.subList(cursor, Math.min(rows.size(), cursor + n))));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> keys = Arrays.asList(fields);
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                sums.add(field);
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
                while (hasNext()) {
                    Map<String, Object> r = rows.get(cursor++);
                    List<Object> key = new ArrayList<>();
                    for (String k : keys) {
                        key.add(MapRow.value(r, k));
                    }
                    Map<String, Object> g = groups.get(key);
                    if (g == null) {
                        g = new LinkedHashMap<>();
                        for (String k : keys) {
                            g.put(k, MapRow.value(r, k));
                        }
                        for (String s : sums) {
                            g.put(s, BigDecimal.ZERO);
                        }
                        groups.put(key, g);
                    }
                    for (String s : sums) {
                        BigDecimal v = Convert.toDecimal(MapRow.value(r, s));
                        g.put(s, ((BigDecimal) g.get(s)).add(v == null ? BigDecimal.ZERO : v));
                    }
                }
                return new ListDataSet(new ArrayList<>(groups.values()));
            }
        };
    }

    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    /** A row by field name (the alias or the path as selected; case is ignored as a fallback). */
    static class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        static Object value(Map<String, Object> values, String field) {
            if (values.containsKey(field)) {
                return values.get(field);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            return null;
        }

        @Override
        public Object get(String field) {
            return value(values, field);
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : Convert.toText(v);
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : Convert.toLong(v);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Convert.toDecimal(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Convert.toDate(get(field));
        }
    }
}
