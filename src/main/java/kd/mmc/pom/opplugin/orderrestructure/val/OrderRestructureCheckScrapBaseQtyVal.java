/*
 * Checks that a restructure bill's planned component scrap base quantity stays within the
 * in-process quantity of the production component lists. validate gathers the linked order line
 * ids of all bills and queries their component lists once. From that result it builds two shared
 * maps: component entry id to owning list id, and in-process quantity summed per list, material,
 * process sequence, operation number and configured code. checkReturnBaseQty then totals each
 * bill's scrap rows under the same key and compares them.
 */
package kd.mmc.pom.opplugin.orderrestructure.val;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 生产明细报废基本数量校验器，不能大于组件清单的在制数量
 */
public class OrderRestructureCheckScrapBaseQtyVal extends AbstractValidator {
    @Override
    public void validate() {
        // Duplicate order line ids collapse here; a bill lacking a linked order line contributes
        // none.
        Set<Long> orderEntryIds = new HashSet(16);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject orderRestructureBill = extendedDataEntity.getDataEntity();
            // 分录行关联的订单行Id
            DynamicObject pborderentryid = orderRestructureBill.getDynamicObject("pborderentryid");
            if (null != pborderentryid) {
                orderEntryIds.add(pborderentryid.getLong("id"));
            }
        }
        // 根据订单分录Id查询组件清单信息。
        Map<String, BigDecimal> stockEntryMap = new HashMap<>(16);
        Map<Long, Long> stockIdMap = new HashMap<>(16);
        // When no bill links an order line, nothing is queried and both maps stay empty, so no
        // scrap row can fail the check.
        if (CollectionUtils.isNotEmpty(orderEntryIds)) {
            QFilter qf = new QFilter("orderentryid", "in", orderEntryIds);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("dealReturnBills",
                    "pom_mftstock",
                    "id,stockentry.id,stockentry.wipqty,stockentry.oprno,stockentry.processseq,stockentry.materialid,stockentry.entryconfiguredcode",
                    qf.toArray(), "")) {
                // The copy feeds the entry-to-list loop, leaving the original data set for the
                // grouping that follows.
                DataSet copy = dataSet.copy();
                // 分录Id关联组件清单Id
                for (Row row : copy) {
                    Long stockId = row.getLong("id");
                    Long stockEntryId = row.getLong("stockentry.id");
                    // Used later to resolve a scrap row's component entry reference to the list
                    // that owns it.
                    stockIdMap.put(stockEntryId, stockId);
                }
                // 求出同一组件清单下同一组（物料、工序号、工序序列、配置编码）的在制数量合计，退料/报废数量需在这个范围内
                DataSet sum = dataSet
                        .groupBy(new String[]{"id", "stockentry.oprno", "stockentry.processseq",
                                "stockentry.materialid", "stockentry.entryconfiguredcode"}).sum("stockentry.wipqty")
                        .finish();
                // Example: entries of list 200 with equal material, process sequence, operation
                // number and configured code, holding 25 and 15 in process, collapse into one row
                // of 40.
                for (Row row : sum) {
                    Long stockId = row.getLong("id");
                    Long stockEntryMaterialId = row.getLong("stockentry.materialid");
                    String stockEntryOprNo = row.getString("stockentry.oprno");
                    String stockEntryProcessSeq = row.getString("stockentry.processseq");
                    String entryconfiguredcode = row.getString("stockentry.entryconfiguredcode");
                    // Parts are concatenated in this order with no separators; the scrap-side key
                    // in checkReturnBaseQty has to follow the same order for lookups to hit.
                    String combine = "combine" + stockId + stockEntryMaterialId + stockEntryProcessSeq
                            + stockEntryOprNo + entryconfiguredcode;
                    stockEntryMap.put(combine, row.getBigDecimal("stockentry.wipqty"));
                }
            }
        }
        // 按组件清单、物料、工序序列、工序号、配置编码合计报废的计划基本数量并校验
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            // Bills are checked independently, so scrap on one bill never counts against another
            // bill's limit.
            checkReturnBaseQty(extendedDataEntity, stockEntryMap, stockIdMap);
        }
    }

    /**
     * Reads the bill's scrap rows rather than its return rows. The first pass totals planned scrap
     * base quantity per key, and the second tests each row's group total against the in-process
     * sum.
     */
    private void checkReturnBaseQty(ExtendedDataEntity dataEntity, Map<String, BigDecimal> stockEntryMap,
                                    Map<Long, Long> stockIdMap) {
        DynamicObject restructureBill = dataEntity.getDataEntity();
        Map<String, BigDecimal> retEntryMap = new HashMap<>(16);
        // 第一次遍历计算合计
        DynamicObjectCollection retstockentrys;
        retstockentrys = restructureBill.getDynamicObjectCollection("scrapstockentry");
        for (DynamicObject retstockentry : retstockentrys) {
            // 组件清单分录Id->组件清单Id
            Long stockEntryInRes = retstockentry.getLong("scrapstockentryid");
            // Null if the scrap row references an entry outside the queried lists; the key then
            // carries "null", finds no in-process total, and the row escapes the check.
            Long stockId = stockIdMap.get(stockEntryInRes);
            // 物料id
            DynamicObject retmftmaterial = retstockentry.getDynamicObject("scrapmftmaterial");
            // An empty material or configured code reference is keyed as 0.
            Long retmftmaterialId = 0L;
            if (null != retmftmaterial) {
                retmftmaterialId = retmftmaterial.getLong("id");
            }
            // 工序序列
            String retoprparent = retstockentry.getString("scrapoprparent");
            String oprNo = retstockentry.getString("scrapoprno");
            // 配置编码
            DynamicObject configuredCode = retstockentry.getDynamicObject("scrapconfiguredcode");
            Long configuredCodeId = 0L;
            if (null != configuredCode) {
                configuredCodeId = configuredCode.getLong("id");
            }
            // 以组件清单Id、物料、工序序列、工序号、配置编码组成key，合计同一组的计划基本数量
            String combine = "combine" + stockId + retmftmaterialId + retoprparent + oprNo + configuredCodeId;
            // Example: scrap rows of one group planning 20 and 30 accumulate to 50.
            BigDecimal retplanreturnbaseqty = retstockentry.getBigDecimal("scrapplanreturnbaseqty");
            BigDecimal totalPlanreturnBaseQty = retEntryMap.get(combine);
            if (null == totalPlanreturnBaseQty) {
                totalPlanreturnBaseQty = BigDecimal.ZERO;
            }
            totalPlanreturnBaseQty = totalPlanreturnBaseQty.add(retplanreturnbaseqty);
            retEntryMap.put(combine, totalPlanreturnBaseQty);
        }
        // 报废明细行校验不能大于在制数量
        for (DynamicObject retstockentry : retstockentrys) {
            // 组件清单分录Id->组件清单Id
            Long stockEntryInRes = retstockentry.getLong("scrapstockentryid");
            Long stockId = stockIdMap.get(stockEntryInRes);
            // 物料id
            DynamicObject retmftmaterial = retstockentry.getDynamicObject("scrapmftmaterial");
            DynamicObject retmaterial = retstockentry.getDynamicObject("scrapmaterial");
            Long retmftmaterialId = 0L;
            // Used as the material name in the message when the row has no material.
            String retmaterialname = "unknown";
            if (null != retmftmaterial) {
                retmftmaterialId = retmftmaterial.getLong("id");
            }
            if (null != retmaterial) {
                retmaterialname = retmaterial.getString("name");
            }
            // 工序序列
            String retoprparent = retstockentry.getString("scrapoprparent");
            String oprNo = retstockentry.getString("scrapoprno");
            DynamicObject configuredCode = retstockentry.getDynamicObject("scrapconfiguredcode");
            Long configuredCodeId = 0L;
            if (null != configuredCode) {
                configuredCodeId = configuredCode.getLong("id");
            }

            // Built exactly as in the first pass so it reads the same group total.
            String combine = "combine" + stockId + retmftmaterialId + retoprparent + oprNo + configuredCodeId;
            BigDecimal totalPlanreturnBaseQty = retEntryMap.get(combine);
            BigDecimal totalWipQty = stockEntryMap.get(combine);
            // Fails only when the total is strictly greater. Example: 50 against 40 fails, and
            // each row of that group is reported separately.
            if (null != totalPlanreturnBaseQty && null != totalWipQty
                    && totalPlanreturnBaseQty.compareTo(totalWipQty) > 0) {
                // Fills in the row number, material name, process sequence, operation number and
                // both totals; a zero in-process total prints as plain "0" regardless of scale.
                String info = String.format(
                        ResManager.loadKDString(
                                "组件报废明细第%1$s行物料编码（%2$s）、序列号（%3$s）、工序号（%4$s）合计计划退料基本数量（%5$s）超过组件清单在制数量（%6$s），报废失败。",
                                "OrderRestructureCheckScrapBaseQtyVal_0", "mmc-pom-opplugin", new Object[0]),
                        retstockentry.get("seq"), retmaterialname, retoprparent, oprNo, totalPlanreturnBaseQty,
                        totalWipQty.compareTo(BigDecimal.ZERO) == 0 ? "0" : totalWipQty);
                // Errors go on the bill as a whole, and checking continues through the remaining
                // rows.
                addErrorMessage(dataEntity, info);
            }
        }
    }
}
