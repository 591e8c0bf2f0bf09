/*
 * Extends the template stock-change audit so that, after the base fields are prepared, every stock
 * entry field configured for pom_xmftstock, plus considerminbatch, is also loaded under the
 * stockentry prefix.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.opplugin.stockchange.StockChangeAuditTplOp;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 变更工单库存信息审核时，准备库存分录字段
 */

public class StockChangeAuditOp extends StockChangeAuditTplOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base call runs first, so its field keys are already in the list that this method
        // appends to.
        super.onPreparePropertys(e);
        List<String> filds = e.getFieldKeys();
        Set<String> stockchange = StockChangeUtils.getAllStockEentryFields("pom_xmftstock");
        for(String field : stockchange){
            filds.add("stockentry."+field);
        }
        filds.add("stockentry.considerminbatch");
    }
}
