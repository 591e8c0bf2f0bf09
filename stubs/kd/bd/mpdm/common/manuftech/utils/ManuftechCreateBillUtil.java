// Stand-in replacement for the other application's library (kd.bd.mpdm): building process-plan (manuftech) bills.
package kd.bd.mpdm.common.manuftech.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Fills the entries of a process plan (sfc_manuftech / sfc_mromanuftech).
 */
public class ManuftechCreateBillUtil {

    /**
     * Brings the process-group entry (groentryentity) in line with the groups the operations
     * (oprentryentity.oprprocessgroup) use: one row per distinct group. Rows of groups still in
     * use are kept as they are, rows of groups no longer used are removed, and a new group gets a
     * row in status A stamped with the given user and time.
     */
    public static void setGroEntryEntityValue(DynamicObject technicsObj, Date now, long userId) {
        Map<Object, DynamicObject> groups = new LinkedHashMap<>(16);
        for (DynamicObject opr : technicsObj.getDynamicObjectCollection("oprentryentity")) {
            DynamicObject group = opr.getDynamicObject("oprprocessgroup");
            if (group != null && !groups.containsKey(group.getPkValue())) {
                groups.put(group.getPkValue(), group);
            }
        }
        DynamicObjectCollection groEntries = technicsObj.getDynamicObjectCollection("groentryentity");
        List<DynamicObject> unused = new ArrayList<>(16);
        for (DynamicObject groEntry : groEntries) {
            DynamicObject group = groEntry.getDynamicObject("groprocessgroup");
            if (group == null || groups.remove(group.getPkValue()) == null) {
                unused.add(groEntry);
            }
        }
        groEntries.removeAll(unused);
        for (DynamicObject group : groups.values()) {
            DynamicObject groEntry = groEntries.addNew();
            groEntry.set("groprocessgroup", group);
            groEntry.set("grogroupstatus", "A");
            groEntry.set("gromodifier", userId);
            groEntry.set("gromodifytime", now);
        }
    }

    /** Puts the production-order entry rows (treeentryentity) with the given ids into entryMap, by row id. */
    public static void getOrderEntityMap(String orderEntity, Set<Object> entryIds, Map<Object, DynamicObject> entryMap) {
        putEntryRows(orderEntity, "treeentryentity", entryIds, entryMap);
    }

    /** Puts the MRO order entry rows (treeentryentity) with the given ids into entryMap, by row id. */
    public static void getMroOrderEntityMap(String orderEntity, Set<Object> entryIds, Map<Object, DynamicObject> entryMap) {
        putEntryRows(orderEntity, "treeentryentity", entryIds, entryMap);
    }

    /** The repair-process rows (pom_mrosws.billentry) with the given ids, by row id. */
    public static Map<Object, DynamicObject> getSWSEntryEntityMap(Set<Long> swsEntryIds) {
        Map<Object, DynamicObject> rows = new HashMap<>(16);
        putEntryRows("pom_mrosws", "billentry", new HashSet<Object>(swsEntryIds), rows);
        return rows;
    }

    private static void putEntryRows(String entity, String entryKey, Set<Object> entryIds, Map<Object, DynamicObject> out) {
        if (entryIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, entryKey,
                new QFilter[] {new QFilter(entryKey + ".id", "in", entryIds)});
        Set<Long> ids = new HashSet<>(16);
        for (Object id : entryIds) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (ids.contains(row.getLong("id"))) {
                    out.put(row.getLong("id"), row);
                }
            }
        }
    }

    /** An operation row taken from a repair-process row: its group, profession and hours, and the row's id. */
    public static void setSWSOprEntryEntityValue(DynamicObject technicsObj, DynamicObject swsEntryObj,
            DynamicObject orderEntryObj, DynamicObject newEntryObj) {
        DynamicObjectCollection oprs = technicsObj.getDynamicObjectCollection("oprentryentity");
        newEntryObj.set("seq", oprs.size());
        newEntryObj.set("oprno", String.valueOf(oprs.size() * 10));
        newEntryObj.set("oprprocessgroup", swsEntryObj.get("progroup"));
        newEntryObj.set("oprprofessiona", swsEntryObj.get("professiona"));
        newEntryObj.set("oprworkhours", swsEntryObj.get("workhours"));
        newEntryObj.set("oprworkhourunit", swsEntryObj.get("enworkhourunit"));
        newEntryObj.set("oprdescription", swsEntryObj.get("workdesc"));
        newEntryObj.set("oprproductionqty", technicsObj.getBigDecimal("qty"));
        newEntryObj.set("oprswsentryid", swsEntryObj.getLong("id"));
        newEntryObj.set("oprsourcetype", "C");
        newEntryObj.set("oprstatus", "A");
    }

    /** A routing row (proentryentity) taken from a route's sequence row. */
    public static void setProEntryEntityValue(DynamicObject routeEntryObj, DynamicObject orderEntryObj, DynamicObject newEntryObj) {
        newEntryObj.set("processseq", routeEntryObj.get("processseq"));
        newEntryObj.set("seqtype", routeEntryObj.get("seqtype"));
    }

    /** An operation row taken from a route's operation row, planned over the order entry's times. */
    public static void setOprEntryEntityValue(DynamicObject routeProcessObj, DynamicObject orderEntryObj, DynamicObject newEntryObj) {
        newEntryObj.set("oprparent", routeProcessObj.getString("parent"));
        newEntryObj.set("oprno", routeProcessObj.getString("operationno"));
        newEntryObj.set("oprprocessgroup", routeProcessObj.get("processgroup"));
        newEntryObj.set("oprorg", routeProcessObj.get("oprorg"));
        newEntryObj.set("oprworkcenter", routeProcessObj.get("workcenter"));
        newEntryObj.set("oprworkhours", routeProcessObj.get("workhours"));
        newEntryObj.set("oprunit", orderEntryObj.get("unit"));
        newEntryObj.set("oprplanbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("oprplanfinishtime", orderEntryObj.get("planendtime"));
        newEntryObj.set("oprsourcetype", "A");
        newEntryObj.set("oprstatus", "A");
    }

    /** The operation's activities (actsubentryentity), one per activity row of the route or card operation. */
    public static void setActSubEntryEntityValue(DynamicObject processObj, DynamicObject orderEntryObj, DynamicObject newEntryObj) {
        DynamicObjectCollection acts = newEntryObj.getDynamicObjectCollection("actsubentryentity");
        for (DynamicObject act : processObj.getDynamicObjectCollection("actentryentity")) {
            DynamicObject row = acts.addNew();
            row.set("seq", acts.size());
            row.set("activity", act.get("activity"));
            row.set("actbaseqty", act.get("baseqty"));
            row.set("actstandardformula", act.get("standardformula1"));
            row.set("actresource", act.get("actresource"));
        }
    }

    /** As the three-argument form, for a process plan of the given entity. */
    public static void setActSubEntryEntityValue(DynamicObject processObj, DynamicObject orderEntryObj, DynamicObject newEntryObj,
            String entityNumber) {
        setActSubEntryEntityValue(processObj, orderEntryObj, newEntryObj);
    }

    /** An operation row from a panel template's group and profession (major) with the summed hours. */
    public static void setPaneldefOprEntryEntityValue(DynamicObject technicsObj, Map<String, Object> oprInfo,
            DynamicObject orderEntryObj, DynamicObject newEntryObj) {
        newEntryObj.set("oprprocessgroup", oprInfo.get("progroup"));
        newEntryObj.set("oprprofessiona", oprInfo.get("major"));
        newEntryObj.set("oprworkhours", oprInfo.get("workhours"));
        newEntryObj.set("oprworkhourunit", orderEntryObj.get("workhourunit"));
        newEntryObj.set("oprproductionqty", technicsObj.getBigDecimal("qty"));
        newEntryObj.set("oprsourcetype", "B");
        newEntryObj.set("oprstatus", "A");
    }

    /** An operation row from a work-card route's operation row. */
    public static void setCardOprEntryEntityValue(DynamicObject technicsObj, DynamicObject cardProcessObj,
            DynamicObject orderEntryObj, DynamicObject newEntryObj) {
        newEntryObj.set("oprno", cardProcessObj.getString("operationno"));
        newEntryObj.set("oprprocessgroup", cardProcessObj.get("progroup"));
        newEntryObj.set("oprprofessiona", cardProcessObj.get("professiona"));
        newEntryObj.set("oprworkhours", cardProcessObj.get("workhours"));
        newEntryObj.set("oprdescription", cardProcessObj.get("description"));
        newEntryObj.set("oprsourcetype", "D");
        newEntryObj.set("oprstatus", "A");
    }

    /** Marks whether the plan follows its route (the given field), and takes the route's scheduling mode. */
    public static void setPorValue(DynamicObject technicsObj, String fieldKey) {
        DynamicObject route = technicsObj.getDynamicObject("processroute");
        technicsObj.set(fieldKey, route != null);
        if (route != null && route.get("schedulingmode") != null) {
            technicsObj.set("schedulingmode", route.get("schedulingmode"));
        }
    }

    /** Each operation row's accounting org (opraccountingorg): that of its operation org (oprorg). */
    public static void setOprEntryAccountingOrgValue(DynamicObject technicsObj, Map<Long, Object> accountingOrgIds,
            Map<Object, DynamicObject> orgMap) {
        for (DynamicObject opr : technicsObj.getDynamicObjectCollection("oprentryentity")) {
            DynamicObject oprOrg = opr.getDynamicObject("oprorg");
            if (oprOrg != null) {
                opr.set("opraccountingorg", orgMap.get(accountingOrgIds.get(oprOrg.getLong("id"))));
            }
        }
    }
}
