/*
 * Validates order restructure bills for the ret and scrap operations. It gathers the
 * retstockentryid or scrapstockentryid values from the bill's return or scrap entry rows, then
 * queries pom_mftstock for bills that contain those stock entries and whose billstatus is not C.
 * checkStockAudit adds one error per restructure bill when any such record exists, naming the
 * first one's billno.
 */
package kd.mmc.pom.opplugin.orderrestructure;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 订单重构，退库及报废退库时校验组件清单是否已审核
 *
 */
public class OrderRestructureCheckStockAuditVal extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject orderRestructBill = extendedDataEntity.getDataEntity();
            // A fresh set for each bill keeps ids from different bills apart, and repeated ids
            // collapse into one.
            Set<Long> stockEntryIds = new HashSet<>(16);

            // 获取单据的操作
            String operateKey = getOperateKey();

            // 如果是退库操作
            if ("ret".equals(operateKey)) {
                // 获取订单重构单的【退库明细】分录集合
                DynamicObjectCollection retstockentrys = orderRestructBill.getDynamicObjectCollection("retstockentry");
                // 遍历【退库明细】分录集合，把退库明细ID存储到集合中
                for (DynamicObject retstockentry : retstockentrys) {
                    stockEntryIds.add(retstockentry.getLong("retstockentryid"));
                }
            }
            // 如果是报废退库操作
            if ("scrap".equals(operateKey)) {
                DynamicObjectCollection scrapstockentrys = orderRestructBill.getDynamicObjectCollection("scrapstockentry");
                for (DynamicObject scrapstockentry : scrapstockentrys) {
                    stockEntryIds.add(scrapstockentry.getLong("scrapstockentryid"));
                }
            }

            // 校验退库或者报废退库，是否在组件清单中存在未审核的数据
            if (stockEntryIds.size() > 0) {
                QFilter qf = new QFilter("stockentry.id", "in", stockEntryIds);
                checkStockAudit(qf, extendedDataEntity);
            }
        }
    }

    private void checkStockAudit(QFilter qf, ExtendedDataEntity extendedDataEntity) {
        if (null != qf) {
            // The status condition is appended to the filter built from the stock entry ids.
            qf.and("billstatus", "!=", "C");
            DataSet dataSet = QueryServiceHelper.queryDataSet("checkStockAuditVal", "pom_mftstock", "id,billno", qf.toArray(), "");
            // Only the first matching bill is reported, even when several are unaudited.
            if (dataSet.hasNext()) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("对应的组件清单（%s）未审核，操作失败。",
                            "OrderRestructureCheckStockAuditVal_0", "mmc-pom-opplugin", new Object[0]), dataSet.next().getString("billno")));
            }
            // The data set is closed after reading to release the query's resources.
            dataSet.close();
        }
    }
}
