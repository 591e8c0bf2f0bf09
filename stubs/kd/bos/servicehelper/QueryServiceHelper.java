// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.store.ListDataSet;
import kd.bos.store.Metadata;
import kd.bos.store.Query;

/** Flat queries: the selected fields by path (with an optional alias), one row per entry row once a path enters an entry. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection out = new DynamicObjectCollection(Metadata.type(entity + "#query"));
        for (Map<String, Object> row : Query.rows(entity, selectFields, filters, orderBy)) {
            DynamicObject obj = out.addNew();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                obj.values().put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.records(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        List<Map<String, Object>> rows = Query.rows(entity, selectFields, filters, orderBy);
        // an empty reference field that the metadata declares reads as 0 in a DataSet, as the host's queries give it
        for (String field : selectFields.split(",")) {
            String[] p = field.trim().split("\\s+");
            if (Metadata.ref(entity, p[0].substring(p[0].lastIndexOf('.') + 1)) != null) {
                for (Map<String, Object> row : rows) {
                    row.replace(p[p.length - 1], null, 0L);
                }
            }
        }
        return new ListDataSet(rows);
    }
}
