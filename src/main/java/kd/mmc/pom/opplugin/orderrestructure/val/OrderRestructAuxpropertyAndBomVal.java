/*
 * Checks that every restructure application bill fills in each auxiliary property its materials
 * mark as affecting planning. The check runs in two passes over the same material fields. The
 * first pass gathers, for each base material that uses auxiliary properties, the ids of its
 * planning-relevant properties. One query to bd_auxproperty then turns those ids into flexfield
 * keys and display names. The second pass reads each row's entered auxiliary value and reports
 * every required key that is blank, so the maps built first must be complete before any checking
 * starts.
 */
package kd.mmc.pom.opplugin.orderrestructure.val;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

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
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @说明:生产订单改制申请单校验-辅助属性与BOM版本
 */
public class OrderRestructAuxpropertyAndBomVal extends AbstractValidator {
    @Override
    public void validate() {
        // BD物料id 与 辅助属性字段 KEY-VALUE
        Map<Long, Set<String>> materialCheckAuxFieldMap = new HashMap<>(16);
        // BD物料id 参与计划的的辅助属性ids KEY-VALUE
        Map<Long, Set<Long>> materialCheckAuxIdMap = new HashMap<>(16);
        // 所有的辅助属性ids
        Set<Long> auxptyIdSet = new HashSet<>(16);
        // 字段-名称
        Map<String, String> auxKVMap = new HashMap<>(16);
        // First pass: it only collects ids and adds no errors, so the materials of every bill are
        // known before the single lookup query below.
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject orderRestructBill = this.dataEntities[i].getDataEntity();
            String restructurtype = orderRestructBill.getString("restructurtype"); // 改制方式
            // The pre-restructure main product takes part only when the restructure type equals
            // "A"; the second pass repeats the same condition, so both passes cover the same
            // fields.
            if (StringUtils.equals("A", restructurtype)) {
                // 改制前-主产品分支
                DynamicObject mftmaterial = orderRestructBill.getDynamicObject("pbmftmaterial");
                DynamicObject bdmaterial = orderRestructBill.getDynamicObject("pbmaterial");
                prePackge(mftmaterial, bdmaterial, auxptyIdSet, materialCheckAuxIdMap);
            }
            // 改制后-主产品
            DynamicObject mftmaterial = orderRestructBill.getDynamicObject("pamftmaterial");
            DynamicObject bdmaterial = orderRestructBill.getDynamicObject("pamaterial");
            prePackge(mftmaterial, bdmaterial, auxptyIdSet, materialCheckAuxIdMap);
            // 组件退料
            DynamicObjectCollection retStocks = orderRestructBill.getDynamicObjectCollection("retstockentry");
            // Component return, scrap and requisition rows are collected whatever the restructure
            // type is.
            for (DynamicObject retStock : retStocks) {
                DynamicObject retmftmaterial = retStock.getDynamicObject("retmftmaterial");
                DynamicObject retbdmaterial = retStock.getDynamicObject("retmaterial");
                prePackge(retmftmaterial, retbdmaterial, auxptyIdSet, materialCheckAuxIdMap);
            }
            // 组件报废
            DynamicObjectCollection scrapStocks = orderRestructBill.getDynamicObjectCollection("scrapstockentry");
            for (DynamicObject scrapStock : scrapStocks) {
                DynamicObject scrapmftmaterial = scrapStock.getDynamicObject("scrapmftmaterial");
                DynamicObject scrapbdmaterial = scrapStock.getDynamicObject("scrapmaterial");
                prePackge(scrapmftmaterial, scrapbdmaterial, auxptyIdSet, materialCheckAuxIdMap);
            }
            // 组件领料
            DynamicObjectCollection mrqStocks = orderRestructBill.getDynamicObjectCollection("mrqstockentry");
            for (DynamicObject mrqStock : mrqStocks) {
                DynamicObject mrqmftmaterial = mrqStock.getDynamicObject("mrqmftmaterial");
                DynamicObject mrqbdmaterial = mrqStock.getDynamicObject("mrqmaterial");
                prePackge(mrqmftmaterial, mrqbdmaterial, auxptyIdSet, materialCheckAuxIdMap);
            }
        }

        // BD物料id对应辅助属性的字段名集合 KEY-VALUE
        if (CollectionUtils.isNotEmpty(auxptyIdSet)) {
            Map<Long, String> auxMap = new HashMap<>(16);
            QFilter qFilter = new QFilter("id", "in", auxptyIdSet);
            // One query loads id, flexfield and name for all collected ids at once. auxMap maps id
            // to flexfield for the conversion below, and auxKVMap maps flexfield to display name
            // for the error text.
            try (DataSet ds = QueryServiceHelper.queryDataSet("bd_auxproperty", "bd_auxproperty",
                    "id,flexfield,name", new QFilter[]{qFilter}, "")) {
                for (Row row : ds) {
                    auxMap.put(row.getLong("id"), row.getString("flexfield"));
                    auxKVMap.put(row.getString("flexfield"), row.getString("name"));
                }
            }

            // KEY为BD物料Id
            for (Map.Entry<Long, Set<Long>> entry : materialCheckAuxIdMap.entrySet()) {
                Set<Long> auxIdsInMap = entry.getValue();
                Set<String> auxFieldsTemp = new HashSet<>(16);
                for (Long auxId : auxIdsInMap) {
                    auxFieldsTemp.add(auxMap.get(auxId));
                }
                materialCheckAuxFieldMap.put(entry.getKey(), auxFieldsTemp);
            }
        }

        // 做正式的校验
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject restructBill = this.dataEntities[i].getDataEntity();

            // 改制前物料相关校验
            String restructurtype = restructBill.getString("restructurtype"); // 改制方式
            if (StringUtils.equals("A", restructurtype)) {
                // 改制前-主产品分支
                DynamicObject mftmaterial = restructBill.getDynamicObject("pbmftmaterial");
                DynamicObject bdmaterial = restructBill.getDynamicObject("pbmaterial");
                DynamicObject auxproperty = restructBill.getDynamicObject("pbauxproperty");
                DynamicObject bomDyn = restructBill.getDynamicObject("pbbom");
                // The prefix for main-product messages is the localized "before restructure"
                // label; the call below uses the "after restructure" label.
                checkBomAndAuxproperty(mftmaterial, bdmaterial, auxproperty, bomDyn,
                        materialCheckAuxFieldMap, i, auxKVMap,
                        ResManager.loadKDString("改制前", "OrderRestructAuxpropertyAndBomVal_5", "mmc-pom-opplugin", new Object[0]));
            }

            // 改制后-主产品
            DynamicObject mftmaterial = restructBill.getDynamicObject("pamftmaterial");
            DynamicObject bdmaterial = restructBill.getDynamicObject("pamaterial");
            DynamicObject auxproperty = restructBill.getDynamicObject("paauxproperty");
            DynamicObject bomDyn = restructBill.getDynamicObject("pabom");
            checkBomAndAuxproperty(mftmaterial, bdmaterial, auxproperty, bomDyn,
                    materialCheckAuxFieldMap, i, auxKVMap,
                    ResManager.loadKDString("改制后", "OrderRestructAuxpropertyAndBomVal_6", "mmc-pom-opplugin", new Object[0]));

            // 组件退料明细
            DynamicObjectCollection retStocks = restructBill.getDynamicObjectCollection("retstockentry");
            for (DynamicObject retStock : retStocks) {
                DynamicObject retmftmaterial = retStock.getDynamicObject("retmftmaterial");
                DynamicObject retbdmaterial = retStock.getDynamicObject("retmaterial");
                DynamicObject retauxproperty = retStock.getDynamicObject("retauxpropertyid");
                // The prefix is localized row text with the row's seq filled in, so an error names
                // the component row it came from.
                String preFix = String.format(ResManager.loadKDString("组件退料明细第%1$s行", "OrderRestructAuxpropertyAndBomVal_4", "mmc-pom-opplugin", new Object[0]),
                        retStock.getString("seq"));
                checkBomAndAuxproperty(retmftmaterial, retbdmaterial, retauxproperty, bomDyn,
                        materialCheckAuxFieldMap, i, auxKVMap, preFix);
            }

            // 组件报废
            DynamicObjectCollection scrapStocks = restructBill.getDynamicObjectCollection("scrapstockentry");
            for (DynamicObject scrapStock : scrapStocks) {
                DynamicObject scrapmftmaterial = scrapStock.getDynamicObject("scrapmftmaterial");
                DynamicObject scrapbdmaterial = scrapStock.getDynamicObject("scrapmaterial");
                DynamicObject scrapauxproperty = scrapStock.getDynamicObject("scrapauxpropertyid");
                String preFix = String.format(ResManager.loadKDString("组件报废明细第%1$s行", "OrderRestructAuxpropertyAndBomVal_7", "mmc-pom-opplugin", new Object[0]),
                        scrapStock.getString("seq"));
                checkBomAndAuxproperty(scrapmftmaterial, scrapbdmaterial, scrapauxproperty, bomDyn,
                        materialCheckAuxFieldMap, i, auxKVMap, preFix);
            }

            // 组件领料
            DynamicObjectCollection mrqStocks = restructBill.getDynamicObjectCollection("mrqstockentry");
            for (DynamicObject mrqStock : mrqStocks) {
                DynamicObject mrqmftmaterial = mrqStock.getDynamicObject("mrqmftmaterial");
                DynamicObject mrqbdmaterial = mrqStock.getDynamicObject("mrqmaterial");
                DynamicObject mrqauxproperty = mrqStock.getDynamicObject("mrqauxpropertyid");
                String preFix = String.format(ResManager.loadKDString("组件领料明细第%1$s行", "OrderRestructAuxpropertyAndBomVal_8", "mmc-pom-opplugin", new Object[0]),
                        mrqStock.getString("seq"));
                checkBomAndAuxproperty(mrqmftmaterial, mrqbdmaterial, mrqauxproperty, bomDyn,
                        materialCheckAuxFieldMap, i, auxKVMap, preFix);
            }

        }
    }

    /**
     * Records the planning-relevant auxiliary property ids of one base material. Only entries with
     * isaffectplan true and a non-null auxpty count. Each id goes both into that material's own
     * set and into the global auxptyIdSet used for the query. A null material, or one with
     * isuseauxpty false, gets no map entry. A material met again is re-put with a freshly built
     * set from the same material data.
     */
    private void prePackge(DynamicObject mftmaterial, DynamicObject bdmaterial, Set<Long> auxptyIdSet,
                           Map<Long, Set<Long>> materialCheckAuxIdMap) {
        if (null != bdmaterial) {
            boolean isuseauxpty = bdmaterial.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                Set<Long> auxptyIds = new HashSet<>(16);
                DynamicObjectCollection auxptyentrys = bdmaterial.getDynamicObjectCollection("auxptyentry");
                for (DynamicObject auxptyentry : auxptyentrys) {
                    if (auxptyentry.getBoolean("isaffectplan")) {
                        DynamicObject auxpty = auxptyentry.getDynamicObject("auxpty");
                        if (null != auxpty) {
                            Long auxptyId = auxpty.getLong("id");
                            auxptyIds.add(auxptyId);
                            auxptyIdSet.add(auxptyId);
                        }
                    }
                }
                // The set is stored even when empty, so a material that uses auxiliary properties
                // but has none affecting planning yields no required keys later.
                materialCheckAuxIdMap.put(bdmaterial.getLong("id"), auxptyIds);
            }
        }
    }

    /**
     * Reports each required auxiliary key left blank on one row. The row's auxiliary value is
     * parsed as JSON into a flexfield→value map, and each key in the material's compareSet is
     * looked up in it. For example, required {"f1", "f2"} with value {"f1":"red"} adds one error
     * for f2. When auxproperty is null the map stays empty, so every required key is reported.
     */
    private void checkBomAndAuxproperty(DynamicObject mftmaterial, DynamicObject bdmaterial, DynamicObject auxproperty, DynamicObject bomDyn,
                                        Map<Long, Set<String>> materialCheckAuxFieldMap, int i, Map<String, String> auxKVMap, String preFix) {
        if (null != bdmaterial) {
            boolean isuseauxpty = bdmaterial.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                Map<String, String> mapInOrderBillEntry = new HashMap<>(16);
                if (null != auxproperty) {
                    String auxValueInOrderBillEntry = auxproperty.get("value").toString();
                    mapInOrderBillEntry = JSONObject.parseObject(auxValueInOrderBillEntry, new TypeReference<Map<String, String>>() {
                    });
                }
                // This is null when the first pass made no entry for the material, and then
                // nothing is checked.
                Set<String> compareSet = materialCheckAuxFieldMap.get(bdmaterial.getLong("id"));
                if (null != compareSet) {
                    for (String compareStr : compareSet) {
                        if (StringUtils.isBlank(mapInOrderBillEntry.get(compareStr))) {
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s辅助属性（%2$s）必录，请录入辅助属性。",
                                    "OrderRestructAuxpropertyAndBomVal_2", "mmc-pom-opplugin", new Object[0]),
                                    preFix, auxKVMap.get(compareStr)));
                        }
                    }
                }
            }
        }
    }
}
