// Stand-in replacement for the other application's library (kd.bd.mpdm): audit of a component-list change bill.
package kd.bd.mpdm.opplugin.stockchange;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * On audit of a component-list change bill (e.g. pom_xmftstock), applies its stockentry rows to
 * the component list of the same work-order row (e.g. pom_mftstock, found by orderentryid): by
 * entrychangetype, "A" adds a row, "B" changes the row whose id is the change row's srcbillentryid,
 * "C" removes that row. The stockentry fields prepared for the operation are the ones copied.
 */
public class StockChangeAuditTplOp extends AbstractOperationServicePlugIn {

    private static final String ENTRY = "stockentry";

    private List<String> fieldKeys = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("orderentryid");
        fieldKeys.add(ENTRY + ".entrychangetype");
        fieldKeys.add(ENTRY + ".srcbillentryid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String srcEntity = billEntityType.getName().replace("_x", "_");
        List<String> fields = getChangeFields();
        for (DynamicObject changeBill : e.getDataEntities()) {
            DynamicObject stock = loadSourceStock(changeBill, srcEntity);
            DynamicObjectCollection stockRows = stock.getDynamicObjectCollection(ENTRY);
            DynamicObjectCollection changeRows = changeBill.getDynamicObjectCollection(ENTRY);
            for (int i = 0; i < changeRows.size(); i++) {
                DynamicObject changeRow = changeRows.get(i);
                String changeType = changeRow.getString("entrychangetype");
                if ("A".equals(changeType)) {
                    DynamicObject stockRow = stockRows.addNew();
                    stockRow.set("seq", stockRows.size());
                    copyFields(changeRow, stockRow, fields);
                } else if ("B".equals(changeType)) {
                    copyFields(changeRow, findRow(stockRows, changeRow, changeBill, i), fields);
                } else if ("C".equals(changeType)) {
                    stockRows.remove(findRow(stockRows, changeRow, changeBill, i));
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {stock});
        }
    }

    /** The prepared stockentry fields, without the change bill's own row keys. */
    private List<String> getChangeFields() {
        List<String> fields = new ArrayList<>();
        for (String key : fieldKeys) {
            if (!key.startsWith(ENTRY + ".")) {
                continue;
            }
            String field = key.substring(ENTRY.length() + 1);
            if (!"id".equals(field) && !"seq".equals(field) && !"entrychangetype".equals(field)
                && !"srcbillentryid".equals(field) && !fields.contains(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private DynamicObject loadSourceStock(DynamicObject changeBill, String srcEntity) {
        DynamicObject orderEntry = changeBill.getDynamicObject("orderentryid");
        DynamicObject stock = null;
        if (orderEntry != null) {
            stock = BusinessDataServiceHelper.loadSingle(srcEntity, "id",
                new QFilter[] {new QFilter("orderentryid", "=", orderEntry.getPkValue())});
        }
        if (stock == null) {
            throw new KDBizException(String.format("变更单%s没有对应的组件清单。", changeBill.getString("billno")));
        }
        return BusinessDataServiceHelper.loadSingle(stock.getPkValue(), srcEntity);
    }

    private DynamicObject findRow(DynamicObjectCollection stockRows, DynamicObject changeRow, DynamicObject changeBill,
        int index) {
        long srcRowId = changeRow.getLong("srcbillentryid");
        for (DynamicObject row : stockRows) {
            if (srcRowId != 0L && row.getLong("id") == srcRowId) {
                return row;
            }
        }
        throw new KDBizException(String.format("变更单%s第%d行对应的组件清单分录不存在。", changeBill.getString("billno"),
            index + 1));
    }

    private void copyFields(DynamicObject from, DynamicObject to, List<String> fields) {
        for (String field : fields) {
            to.set(field, from.get(field));
        }
    }
}
