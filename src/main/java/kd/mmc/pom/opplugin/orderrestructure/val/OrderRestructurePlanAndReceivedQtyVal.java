/*
 * Rejects order-restructure bills of type B when the planned return or scrap base quantity is
 * larger than the received base quantity for a component. validate first collects the
 * production-order entry ids that the bills reference. It queries the matching stock-issue entries
 * once and turns each one into a key of material, sequence, operation number and configured code.
 * Each bill is then checked against that shared key set: checkSameMftMaterial flags single lines,
 * and checkSameMftMaterialForAll flags keys whose summed return and scrap plans exceed the
 * received quantity. A per-bill set of reported keys is filled by the line checks before the total
 * check runs, so no key is reported twice.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 计划返回数量不能大于已领数量校验项
 */
public class OrderRestructurePlanAndReceivedQtyVal extends AbstractValidator{

    /**
     * Builds the stock key set once for all bills, then checks each bill against it; the query
     * must finish before any bill is checked because every check reads the set.
     */
    @Override
    public void validate() {

        // 校验同一组件在同一序列号、工序号下，计划返回数量不能大于已领数量
        // 获取生产订单分录ID集合
        Set<Long> orderEntryIdSet = new HashSet<Long>(16);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject orderRestructureBill = extendedDataEntity.getDataEntity();
            // pborderentryid is a reference, and its id is the value the stock query matches
            // against orderentryid.
            DynamicObject pborderentryid = orderRestructureBill.getDynamicObject("pborderentryid");
            if (null != pborderentryid) {
                orderEntryIdSet.add(pborderentryid.getLong("id"));
            }
        }
        // 获取生产订单领料数据中，序列号、工序号、物料、配置号的组合
        Set<String> stockCombineSet = new HashSet<String>(16);
        // When no bill references an order entry, the query is skipped and the key set stays
        // empty, which turns every later check into a no-op.
        if(CollectionUtils.isNotEmpty(orderEntryIdSet)) {
            QFilter qf = new QFilter("orderentryid", "in", orderEntryIdSet);
            // The DataSet is closed by try-with-resources, and one query covers the order entries
            // of all bills together.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("dealReturnBills",
                    "pom_mftstock",
                    "id,stockentry.id,stockentry.wipqty,stockentry.oprno,stockentry.processseq,stockentry.materialid,stockentry.entryconfiguredcode",
                    qf.toArray(), "")) {
                for (Row row : dataSet) {
                    Long stockEntryMaterialId = row.getLong("stockentry.materialid");
                    String stockEntryOprNo = row.getString("stockentry.oprno");
                    String stockEntryProcessSeq = row.getString("stockentry.processseq");
                    String entryconfiguredcode = row.getString("stockentry.entryconfiguredcode");
                    StringBuilder sb = new StringBuilder();
                    // The key is literal labels followed by values: for material 100, sequence 1,
                    // operation 10 and configured code 5 it reads
                    // mftMaterial100oprparent1oprno10configuredCode5. Bill lines must build
                    // exactly this text to match, so the labels and their order here and in the
                    // check methods have to change together.
                    sb.append("mftMaterial").append(stockEntryMaterialId);
                    sb.append("oprparent").append(stockEntryProcessSeq);
                    sb.append("oprno").append(stockEntryOprNo);
                    // The configured code column is appended as read here, while the bill side
                    // appends the configured code's id; matching depends on both renderings
                    // producing the same text.
                    sb.append("configuredCode").append(entryconfiguredcode);
                    stockCombineSet.add(sb.toString());
                }
            }
        }
        // Every bill is checked against the same key set, which holds the stock entries of all
        // collected order entries.
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            checkPlanAndReceivedQty(extendedDataEntity, stockCombineSet);
        }
    }

    /**
     * Checks run only when stock keys exist and the restructure type is B; bills of any other type
     * pass without a check.
     */
    private void checkPlanAndReceivedQty(ExtendedDataEntity dataEntity, Set<String> stockCombineSet) {

        DynamicObject restructureBill = dataEntity.getDataEntity();
        if (CollectionUtils.isNotEmpty(stockCombineSet)) {
            String restructurtype = restructureBill.getString("restructurtype");
            if (StringUtils.equals("B", restructurtype)) {
                // repeatSet is created per bill and passed through all three checks, so the total
                // check skips any key that a line check has already reported.
                Set<String> repeatSet = new HashSet<String>(16);
                // 组件退料明细的校验
                checkSameMftMaterial(restructureBill, "retstockentry", "retmftmaterial", "retoprparent", "retoprno",
                        "retconfiguredcode", "retreceivedbaseqty", "retplanreturnbaseqty", stockCombineSet,
                        ResManager.loadKDString("组件退料明细", "OrderRestructurePlanAndReceivedQtyVal_0", "mmc-pom-opplugin"), dataEntity,
                        ResManager.loadKDString("计划退料基本数量", "OrderRestructurePlanAndReceivedQtyVal_1", "mmc-pom-opplugin"), ResManager.loadKDString("已领基本数量", "OrderRestructurePlanAndReceivedQtyVal_2", "mmc-pom-opplugin"), repeatSet);

                // 组件报废明细的校验
                checkSameMftMaterial(restructureBill, "scrapstockentry", "scrapmftmaterial", "scrapoprparent", "scrapoprno",
                        "scrapconfiguredcode", "scrapreceivedbaseqty", "scrapplanreturnbaseqty", stockCombineSet,
                        ResManager.loadKDString("组件报废明细", "OrderRestructurePlanAndReceivedQtyVal_3", "mmc-pom-opplugin"), dataEntity,
                        ResManager.loadKDString("计划报废基本数量", "OrderRestructurePlanAndReceivedQtyVal_4", "mmc-pom-opplugin"), ResManager.loadKDString("已领基本数量", "OrderRestructurePlanAndReceivedQtyVal_2", "mmc-pom-opplugin"), repeatSet);
                // 全部的校验
                checkSameMftMaterialForAll(restructureBill, stockCombineSet, dataEntity, repeatSet);
            }
        }
    }

    /**
     * Checks each line of one detail collection on its own. It builds the line's key the same way
     * as the stock keys, and adds an error naming the detail, the row seq and both quantity labels
     * when the planned quantity exceeds the received one and the key exists in stock. Lines with a
     * null planned quantity are not checked.
     */
    private void checkSameMftMaterial(DynamicObject restructureBill, String entryEntity, String mftMaterialEntity,
                                      String oprParentEntity,
                                      String oprNoEntity, String configuredCodeEntity, String receivedbaseqtyEntity,
                                      String planbaseqtyEntity,
                                      Set<String> stockCombineSet, String entryName, ExtendedDataEntity dataEntity, String planbaseqtyName
            , String receivedbaseqtyName, Set<String> repeatSet) {
        if (null != restructureBill) {
            // 组件退料明细或报废明细
            DynamicObjectCollection retEntrys = restructureBill.getDynamicObjectCollection(entryEntity);
            for (DynamicObject retEntry : retEntrys) {
                if (null != retEntry) {
                    // 组合情况
                    StringBuilder sb = new StringBuilder();

                    // 组件
                    DynamicObject mftMaterial = retEntry.getDynamicObject(mftMaterialEntity);
                    // With no component the mftMaterial part is omitted, so the key cannot match
                    // any stock key, because stock keys always carry that label.
                    if (null != mftMaterial) {
                        sb.append("mftMaterial").append(mftMaterial.getLong("id"));
                    }

                    // 序列号
                    String oprparent = retEntry.getString(oprParentEntity);
                    sb.append("oprparent").append(oprparent);

                    // 工序号
                    String oprno = retEntry.getString(oprNoEntity);
                    sb.append("oprno").append(oprno);

                    // 物料配置号
                    DynamicObject configuredCode = retEntry.getDynamicObject(configuredCodeEntity);
                    // A line without a configured code contributes 0 to the key.
                    Long configuredCodeId = 0L;
                    if (null != configuredCode) {
                        configuredCodeId = configuredCode.getLong("id");
                    }
                    sb.append("configuredCode").append(configuredCodeId);

                    // 已领基本数量
                    BigDecimal receivedbaseqty = retEntry.getBigDecimal(receivedbaseqtyEntity);
                    // 计划退料或报废基本数量
                    BigDecimal planbaseqty = retEntry.getBigDecimal(planbaseqtyEntity);
                    // 校验:退料或报废数量不能大于已领数量
                    if (null != stockCombineSet && null != planbaseqty
                            && planbaseqty.compareTo(receivedbaseqty) > 0) {
                        // Both conditions must hold: a plan of 12 against a received 10 on a key
                        // present in stock reports this row, while the same quantities on a key
                        // absent from stock report nothing.
                        if (stockCombineSet.contains(sb.toString())) {
                            String errorInfo = String.format(ResManager.loadKDString(
                                    "%1$s第%2$s行%3$s不允许大于%4$s。", "OrderRestructurePlanAndReceivedQtyVal_5", "mmc-pom-opplugin"),
                                    entryName, retEntry.getString("seq"),
                                    planbaseqtyName, receivedbaseqtyName);
                            // Recording the key here stops checkSameMftMaterialForAll from adding
                            // a total message for it.
                            repeatSet.add(sb.toString());
                            addErrorMessage(dataEntity, errorInfo);
                        }
                    }
                }
            }
        }
    }


    /**
     * Sums the planned return and scrap quantities per key across both detail collections and
     * reports keys whose total exceeds the received quantity, even when each line passes on its
     * own. Only keys present in the stock set are collected. Reporting walks the return lines
     * first and then the scrap lines.
     */
    private void checkSameMftMaterialForAll(DynamicObject restructureBill, Set<String> stockCombineSet,
                                            ExtendedDataEntity dataEntity, Set<String> repeatSet) {
        // Maps each key to two values: planbaseqty, the running sum of planned quantities, and
        // receivedbaseqty, the received quantity of the last line seen for that key.
        Map<String, Map<String, BigDecimal>> totalInfo = new HashMap<String, Map<String, BigDecimal>>(16);
        if (null != restructureBill) {
            // 组件退料明细
            DynamicObjectCollection retEntrys = restructureBill.getDynamicObjectCollection("retstockentry");
            for (DynamicObject retEntry : retEntrys) {
                if (null != retEntry) {
                    // 组合情况
                    StringBuilder sb = new StringBuilder();

                    // 组件
                    DynamicObject mftMaterial = retEntry.getDynamicObject("retmftmaterial");
                    if (null != mftMaterial) {
                        sb.append("mftMaterial").append(mftMaterial.getLong("id"));
                    }

                    // 序列号
                    String oprparent = retEntry.getString("retoprparent");
                    sb.append("oprparent").append(oprparent);

                    // 工序号
                    String oprno = retEntry.getString("retoprno");
                    sb.append("oprno").append(oprno);

                    // 物料配置号
                    DynamicObject configuredCode = retEntry.getDynamicObject("retconfiguredcode");
                    Long configuredCodeId = 0L;
                    if (null != configuredCode) {
                        configuredCodeId = configuredCode.getLong("id");
                    }
                    sb.append("configuredCode").append(configuredCodeId);

                    // 已领基本数量
                    BigDecimal receivedbaseqty = retEntry.getBigDecimal("retreceivedbaseqty");
                    // 计划退料基本数量
                    BigDecimal planbaseqty = retEntry.getBigDecimal("retplanreturnbaseqty");
                    // 总体信息
                    String combine = sb.toString();
                    // Lines whose key is not in stock are left out of the totals, so they can
                    // never trigger the total message.
                    if (stockCombineSet.contains(sb.toString())) {
                        Map<String, BigDecimal> bigDecimalMap = totalInfo.get(combine);
                        if (null == bigDecimalMap) {
                            bigDecimalMap = new HashMap<String, BigDecimal>(16);
                        }
                        BigDecimal planbaseqtyTemp = null == bigDecimalMap.get("planbaseqty") ? BigDecimal.ZERO : bigDecimalMap.get("planbaseqty");
                        // The received quantity is overwritten rather than summed, so the last
                        // line processed for a key supplies the value compared later; scrap lines
                        // are processed after return lines.
                        bigDecimalMap.put("receivedbaseqty", receivedbaseqty);
                        bigDecimalMap.put("planbaseqty", planbaseqtyTemp.add(planbaseqty));
                        totalInfo.put(combine, bigDecimalMap);
                    }
                }
            }
            // 组件报废明细
            DynamicObjectCollection scrapEntrys = restructureBill.getDynamicObjectCollection("scrapstockentry");
            // Scrap lines add into the same map entries, so a return line and a scrap line with
            // the same key share one total.
            for (DynamicObject scrapEntry : scrapEntrys) {
                if (null != scrapEntry) {
                    // 组合情况
                    StringBuilder sb = new StringBuilder();

                    // 组件
                    DynamicObject mftMaterial = scrapEntry.getDynamicObject("scrapmftmaterial");
                    if (null != mftMaterial) {
                        sb.append("mftMaterial").append(mftMaterial.getLong("id"));
                    }

                    // 序列号
                    String oprparent = scrapEntry.getString("scrapoprparent");
                    sb.append("oprparent").append(oprparent);

                    // 工序号
                    String oprno = scrapEntry.getString("scrapoprno");
                    sb.append("oprno").append(oprno);

                    // 物料配置号
                    DynamicObject configuredCode = scrapEntry.getDynamicObject("scrapconfiguredcode");
                    Long configuredCodeId = 0L;
                    if (null != configuredCode) {
                        configuredCodeId = configuredCode.getLong("id");
                    }
                    sb.append("configuredCode").append(configuredCodeId);

                    // 已领基本数量
                    BigDecimal receivedbaseqty = scrapEntry.getBigDecimal("scrapreceivedbaseqty");
                    // 计划报废基本数量
                    BigDecimal planbaseqty = scrapEntry.getBigDecimal("scrapplanreturnbaseqty");
                    // 总体信息
                    String combine = sb.toString();
                    if (stockCombineSet.contains(sb.toString())) {
                        Map<String, BigDecimal> bigDecimalMap = totalInfo.get(combine);
                        if (null == bigDecimalMap) {
                            bigDecimalMap = new HashMap<String, BigDecimal>(16);
                        }
                        BigDecimal planbaseqtyTemp = null == bigDecimalMap.get("planbaseqty") ? BigDecimal.ZERO : bigDecimalMap.get("planbaseqty");
                        bigDecimalMap.put("receivedbaseqty", receivedbaseqty);
                        bigDecimalMap.put("planbaseqty", planbaseqtyTemp.add(planbaseqty));
                        totalInfo.put(combine, bigDecimalMap);
                    }
                }
            }

            // Reporting phase: each return line looks up the total for its key. Example: received
            // 10 with a return plan of 4 and a scrap plan of 7 passes both line checks, but the
            // total of 11 exceeds 10, so one message is added here.
            for (DynamicObject retEntry : retEntrys) {
                if (null != retEntry) {
                    // 组合情况
                    StringBuilder sb = new StringBuilder();

                    // 组件
                    DynamicObject mftMaterial = retEntry.getDynamicObject("retmftmaterial");
                    if (null != mftMaterial) {
                        sb.append("mftMaterial").append(mftMaterial.getLong("id"));
                    }

                    DynamicObject retmaterial = retEntry.getDynamicObject("retmaterial");
                    // Material name shown in the message; it falls back to unknown when the line
                    // has no material.
                    String retmaterialname = "unknown";
                    if (null != retmaterial) {
                        retmaterialname = retmaterial.getString("name");
                    }

                    // 序列号
                    String oprparent = retEntry.getString("retoprparent");
                    sb.append("oprparent").append(oprparent);

                    // 工序号
                    String oprno = retEntry.getString("retoprno");
                    sb.append("oprno").append(oprno);

                    // 物料配置号
                    DynamicObject configuredCode = retEntry.getDynamicObject("retconfiguredcode");
                    String configuredCodeNumber = "";
                    Long configuredCodeId = 0L;
                    if (null != configuredCode) {
                        configuredCodeId = configuredCode.getLong("id");
                        configuredCodeNumber = configuredCode.getString("number");
                        // The configured code label goes into the message only when its number is
                        // non-empty; otherwise that placeholder stays blank.
                        if (StringUtils.isNotEmpty(configuredCodeNumber)) {
                            configuredCodeNumber = String.format(ResManager.loadKDString("配置号“%1$s”", "OrderRestructurePlanAndReceivedQtyVal_8", "mmc-pom-opplugin"), configuredCodeNumber);
                        }
                    }
                    sb.append("configuredCode").append(configuredCodeId);

                    String comBine = sb.toString();
                    Map<String, BigDecimal> bigDecimalMap = totalInfo.get(comBine);
                    if (null != bigDecimalMap) {
                        BigDecimal receivedbaseqty = bigDecimalMap.get("receivedbaseqty");
                        BigDecimal planbaseqty = bigDecimalMap.get("planbaseqty");
                        // The repeatSet check stops a second message for a key already reported by
                        // a line check or by an earlier line in this loop.
                        if (!repeatSet.contains(comBine) && null != planbaseqty && planbaseqty.compareTo(receivedbaseqty) > 0) {
                            // A zero quantity is printed as 0, so a scaled zero such as 0.000 does
                            // not appear in the message.
                            String info = String.format(ResManager.loadKDString("物料编码（%1$s）、序列号（%2$s）、工序号（%3$s）%4$s合计计划退料/报废数量（%5$s）大于已领数量（%6$s）"
                                    , "OrderRestructurePlanAndReceivedQtyVal_7", "mmc-pom-opplugin")
                                    , retmaterialname, oprparent, oprno, configuredCodeNumber,planbaseqty.compareTo(BigDecimal.ZERO)==0?"0":planbaseqty
                                    ,receivedbaseqty.compareTo(BigDecimal.ZERO)==0?"0":receivedbaseqty);
                            // Adding the key here also stops the scrap pass below from repeating
                            // this message.
                            repeatSet.add(comBine);
                            addErrorMessage(dataEntity, info);
                        }
                    }
                }
            }

            // Scrap lines are reported in their own pass, and only for keys not yet reported; a
            // key that appears only on scrap lines is reported here.
            for (DynamicObject scrapEntry : scrapEntrys) {
                if (null != scrapEntry) {
                    // 组合情况
                    StringBuilder sb = new StringBuilder();

                    // 组件
                    DynamicObject mftMaterial = scrapEntry.getDynamicObject("scrapmftmaterial");
                    if (null != mftMaterial) {
                        sb.append("mftMaterial").append(mftMaterial.getLong("id"));
                    }

                    // The name in the message comes from the scrap line's own material field.
                    DynamicObject retmaterial = scrapEntry.getDynamicObject("scrapmaterial");
                    String retmaterialname = "unknown";
                    if (null != retmaterial) {
                        retmaterialname = retmaterial.getString("name");
                    }

                    // 序列号
                    String oprparent = scrapEntry.getString("scrapoprparent");
                    sb.append("oprparent").append(oprparent);

                    // 工序号
                    String oprno = scrapEntry.getString("scrapoprno");
                    sb.append("oprno").append(oprno);

                    // 物料配置号
                    DynamicObject configuredCode = scrapEntry.getDynamicObject("scrapconfiguredcode");
                    String configuredCodeNumber = "";
                    Long configuredCodeId = 0L;
                    if (null != configuredCode) {
                        configuredCodeId = configuredCode.getLong("id");
                        configuredCodeNumber = configuredCode.getString("number");
                        if (StringUtils.isNotEmpty(configuredCodeNumber)) {
                            configuredCodeNumber = String.format(ResManager.loadKDString("配置号“%1$s”", "OrderRestructurePlanAndReceivedQtyVal_8", "mmc-pom-opplugin"), configuredCodeNumber);
                        }
                    }
                    sb.append("configuredCode").append(configuredCodeId);

                    String comBine = sb.toString();
                    Map<String, BigDecimal> bigDecimalMap = totalInfo.get(comBine);
                    if (null != bigDecimalMap) {
                        BigDecimal receivedbaseqty = bigDecimalMap.get("receivedbaseqty");
                        BigDecimal planbaseqty = bigDecimalMap.get("planbaseqty");
                        if (!repeatSet.contains(comBine) && null != planbaseqty && planbaseqty.compareTo(receivedbaseqty) > 0) {
                            String info = String.format(ResManager.loadKDString("物料编码（%1$s）、序列号（%2$s）、工序号（%3$s）%4$s合计计划退料/报废数量（%5$s）大于已领数量（%6$s）"
                                    , "OrderRestructurePlanAndReceivedQtyVal_7", "mmc-pom-opplugin")
                                    , retmaterialname, oprparent, oprno, configuredCodeNumber,planbaseqty.compareTo(BigDecimal.ZERO)==0?"0":planbaseqty
                                    ,receivedbaseqty.compareTo(BigDecimal.ZERO)==0?"0":receivedbaseqty);
                            repeatSet.add(comBine);
                            addErrorMessage(dataEntity, info);
                        }
                    }
                }
            }
        }
    }
}
