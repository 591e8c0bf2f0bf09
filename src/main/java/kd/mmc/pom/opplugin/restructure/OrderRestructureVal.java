/*
 * Validates order restructure documents and adds one error message to the entity for each rule it
 * breaks, so it keeps going after the first failure. For each entity it first checks the header:
 * configured codes for the before and after products, the work order and quantity limit for
 * restructure type B, the order of the planned dates, and a positive quantity. It then checks
 * configured codes on the three component detail entries and looks for repeated operations in the
 * after-restructure process entry. Only the "submit" operation adds row-level checks that compare
 * component rows with the product material ids and the selected process route.
 */
package kd.mmc.pom.opplugin.restructure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>
 * 单据的校验类：校验规则如下
 * <ul>
 * 改制前后产品及组件为可配置件时，配置号是否存在
 * 提交时组件编码不允许为改制前产品或改制后产品，组件所属工序须存在于改制后工艺中
 * 根据页面选择的业务类型，校验改制后工序计划是否录入
 * </ul>
 */
public class OrderRestructureVal extends AbstractValidator {

    /**
     * <p>
     * 单据的级别的校验规则见类注释
     *
     */
    @Override
    public void validate() {
        // Read once here; further down, only the "submit" key turns on the extra cross-checks, and
        // every other operation key stops after the duplicate-operation check.
        String operateKey = this.getOperateKey();
        // The option variable defaults to "false", so the checks run unless a caller sets it.
        String isIgnoreSaveVal = this.getOption().getVariableValue("isIgnoreSaveVal", "false");
        // The comparison is exact and case-sensitive: only the string "true" skips validation for
        // every entity, while values such as "TRUE" or "yes" still run all checks.
        if (!"true".equals(isIgnoreSaveVal)){
            // Each entity is checked on its own, and its messages go to that entity, so one bad
            // document in a batch does not block the others.
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject obj = extendedDataEntity.getDataEntity();
                DynamicObject pbmaterial = obj.getDynamicObject("pbmaterial");
                DynamicObject pbconfiguredcode = obj.getDynamicObject("pbconfiguredcode");
                // The configured code is required only when the before-restructure material exists
                // and its configproperties is the string "2"; a missing material or any other
                // value skips the check.
                if (null != pbmaterial && "2".equals(pbmaterial.getString("configproperties"))) {
                    if (null == pbconfiguredcode) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("改制前产品为可配置件时，配置号不允许为空。",
                                        "OrderRestructureVal_0", "mmc-pom-opplugin", new Object[0]));
                    }
                }

                DynamicObject pamaterial = obj.getDynamicObject("pamaterial");
                DynamicObject paconfiguredcode = obj.getDynamicObject("paconfiguredcode");
                // Mirrors the before-product check for the after-restructure material and its
                // configured code, and gets its own message key, so both can be reported for one
                // document.
                if (null != pamaterial && "2".equals(pamaterial.getString("configproperties"))) {
                    if (null == paconfiguredcode) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("改制后产品为可配置件时，配置号不允许为空。",
                                        "OrderRestructureVal_1", "mmc-pom-opplugin", new Object[0]));
                    }
                }
                // Both work-order checks below depend on this type, and only "B" triggers them;
                // any other value, including null, skips both.
                String restructurtype = obj.getString("restructurtype");
                // 在产改制时，生产工单不允许为空
                if ("B".equals(restructurtype) && null == obj.get("pborderentryid")) {
                    // This check and the quantity check below test opposite conditions on
                    // pborderentryid, so at most one of the two applies to a given document.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("改制类型为在产改制时，生产工单不允许为空。",
                            "OrderRestructureVal_2", "mmc-pom-opplugin", new Object[0]));
                }

                // 在产改制时，本次改制数量不能超过可改制数量
                if ("B".equals(restructurtype) && null != obj.get("pborderentryid")) {
                    // The comparison must be strictly greater to fail, so equal quantities pass:
                    // restructuring 8 when 8 can be restructured is accepted, while 10 against 8
                    // is rejected.
                    if (obj.getBigDecimal("pbrestructurqty")
                            .compareTo(obj.getBigDecimal("pbcanrestructurqty")) > 0) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("“本次改制数量”须小于等于“可改制数量”。",
                                        "OrderRestructureVal_3", "mmc-pom-opplugin", new Object[0]));
                    }
                }

                // 计划准备时间要小于等于计划开工时间
                if (obj.getDate("paplanpreparetime") != null && obj.getDate("paplanbegintime") != null
                        && obj.getDate("paplanpreparetime").after(obj.getDate("paplanbegintime"))) {
                    // Date.after is strict, so a preparation time equal to the begin time passes;
                    // if either date is empty, the rule is skipped.
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("“计划准备时间”须小于等于“计划开工时间”。",
                                    "OrderRestructureVal_4", "mmc-pom-opplugin", new Object[0]));
                }

                // 计划开工时间要小于等于计划完工时间
                if (obj.getDate("paplanendtime") != null && obj.getDate("paplanbegintime") != null
                        && obj.getDate("paplanbegintime").after(obj.getDate("paplanendtime"))) {
                    // Same rule shape as the check above: the begin time may equal the end time,
                    // and a missing end or begin time skips the comparison.
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("“计划开工时间”须小于等于“计划完工时间”。",
                                    "OrderRestructureVal_5", "mmc-pom-opplugin", new Object[0]));
                }

                // 改制数量要大于0
                if (obj.getBigDecimal("parestructurqty").compareTo(BigDecimal.ZERO) <= 0) {
                    // BigDecimal.compareTo ignores scale, so 0, 0.00 and negative values are all
                    // rejected, and 0.01 passes.
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("改制数量须大于0。",
                                    "OrderRestructureVal_6", "mmc-pom-opplugin", new Object[0]));
                }

                // 子组件配置号是否为空
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("retstockentry");
                // Each offending row adds its own message, and the message carries no row number,
                // so three bad rows give three identical messages.
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entryObj = entryCol.get(j);
                    DynamicObject retmaterial = entryObj.getDynamicObject("retmaterial");
                    DynamicObject retconfiguredcode = entryObj.getDynamicObject("retconfiguredcode");
                    if (null != retmaterial && "2".equals(retmaterial.getString("configproperties"))
                            && null == retconfiguredcode) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("组件退料明细中组件为可配置件时，组件配置号不允许为空。",
                                        "OrderRestructureVal_7", "mmc-pom-opplugin", new Object[0]));
                    }
                }

                // 组件报废子组件配置号是否为空
                DynamicObjectCollection scrapentryCol = obj.getDynamicObjectCollection("scrapstockentry");
                // Same configured-code rule as the return entry, applied to the scrap detail rows
                // with their own field names and message key.
                for (int j = 0; j < scrapentryCol.size(); j++) {
                    DynamicObject entryObj = scrapentryCol.get(j);
                    DynamicObject scrapmaterial = entryObj.getDynamicObject("scrapmaterial");
                    DynamicObject scrapconfiguredcode = entryObj.getDynamicObject("scrapconfiguredcode");
                    if (null != scrapmaterial && "2".equals(scrapmaterial.getString("configproperties"))
                            && null == scrapconfiguredcode) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("组件报废明细中组件为可配置件时，组件配置号不允许为空。",
                                        "OrderRestructureVal_8", "mmc-pom-opplugin", new Object[0]));
                    }
                }

                // 组件领料明细物料为可配置件时，配置号是否为空
                DynamicObjectCollection mrqentryCol = obj.getDynamicObjectCollection("mrqstockentry");
                // Same configured-code rule again, for the material requisition detail rows.
                for (int j = 0; j < mrqentryCol.size(); j++) {
                    DynamicObject entryObj = mrqentryCol.get(j);
                    DynamicObject mrqmaterial = entryObj.getDynamicObject("mrqmaterial");
                    DynamicObject mrqconfiguredcode = entryObj.getDynamicObject("mrqconfiguredcode");
                    if (null != mrqmaterial && "2".equals(mrqmaterial.getString("configproperties"))
                            && null == mrqconfiguredcode) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("组件领料明细中组件为可配置件时，组件配置号不允许为空。",
                                        "OrderRestructureVal_9", "mmc-pom-opplugin", new Object[0]));
                    }
                }

                // 改制后工艺中工序序列与工序号的组合不允许重复
                List<String> oprList = new ArrayList<>(16);
                // This collection is also used in the submit branch, where an empty entry fails
                // once operation management is enabled.
                DynamicObjectCollection toEntryCol = obj.getDynamicObjectCollection("toentryentity");

                for (int i = 0; i < toEntryCol.size(); i++) {
                    DynamicObject entryObj = toEntryCol.get(i);

                    // The key joins the operation sequence and operation number into one string,
                    // and the process-route set built during submit uses the same joined form for
                    // its own keys.
                    String str = entryObj.getString("tooprparent") + entryObj.getString("tooprno");
                    // The first row with a given key is recorded and passes, and every later row
                    // with the same key is reported, so three equal rows produce two messages.
                    if (!oprList.contains(str)) {
                        oprList.add(str);
                    } else {
                        // The message shows the sequence and number of the repeated row, not of
                        // the first occurrence.
                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString(
                                        "改制后工艺存在相同工序（工序序列：%1$s；工序号：%2$s）。",
                                        "OrderRestructureVal_20", "mmc-pom-opplugin", new Object[0]),
                                entryObj.getString("tooprparent"), entryObj.getString("tooprno")));
                    }
                }

                // The checks below run only for submit, so a save can store component rows that
                // submit will later reject.
                if ("submit".equals(operateKey)) {
                    DynamicObject pbmftmaterial = obj.getDynamicObject("pbmftmaterial");
                    DynamicObject pamftmaterial = obj.getDynamicObject("pamftmaterial");
                    // The set collects the ids of the before and after products, and it holds a
                    // single id when both reference the same material.
                    Set<Long> idSet = new HashSet<>(2);
                    if (null != pbmftmaterial) {
                        idSet.add(pbmftmaterial.getLong("id"));
                    }
                    if (null != pamftmaterial) {
                        idSet.add(pamftmaterial.getLong("id"));
                    }
                    DynamicObject patransactiontype = obj.getDynamicObject("patransactiontype");
                    // Needs a transaction type with isprocedure set; an empty after-restructure
                    // process entry then fails, while a missing type or isprocedure false allows
                    // the entry to be empty.
                    if (null != patransactiontype && patransactiontype.getBoolean("isprocedure")
                            && toEntryCol.size() <= 0) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("启用工序管理时，改制后工序计划的调整明细不允许为空。",
                                        "OrderRestructureVal_10", "mmc-pom-opplugin", new Object[0]));
                    }
                    // Stays empty unless operation management is on and a process route is chosen,
                    // and an empty set later turns off every "operation exists in route" check
                    // below.
                    Set<String> processrouteSet = new HashSet<>(16);
                    if (null != patransactiontype && patransactiontype.getBoolean("isprocedure")) {
                        DynamicObject paprocessroute = obj.getDynamicObject("paprocessroute");
                        if (null != paprocessroute) {
                            // The keys come from the chosen route's processentry, not from the
                            // edited toentryentity rows above, so component operations are checked
                            // against the route itself.
                            for (int i = 0; i < paprocessroute.getDynamicObjectCollection("processentry")
                                    .size(); i++) {
                                DynamicObject entryObj = paprocessroute
                                        .getDynamicObjectCollection("processentry").get(i);
                                // The key is parent plus operation number in the same joined form
                                // that the component rows build from their sequence and number
                                // fields.
                                processrouteSet
                                        .add(entryObj.getString("parent") + entryObj.getString("operationno"));
                            }
                        }
                    }
                    // 组件退料明细组件编码是否为改制前产品或改制后产品
                    // 子组件的货主不为空，所属工序是否存在于改制后工艺中
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        DynamicObject retmftmaterial = entryObj.getDynamicObject("retmftmaterial");
                        // A return row whose material id equals the before or after product id is
                        // rejected; rows with no material are skipped.
                        if (null != retmftmaterial && idSet.contains(retmftmaterial.getLong("id"))) {
                            // Row numbers in the messages are one-based (j + 1), so they match the
                            // rows shown to the user.
                            this.addErrorMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString(
                                            "组件退料明细中第%1$s行组件编码不允许为改制前产品编码、改制后产品编码，提交失败。",
                                            "OrderRestructureVal_15", "mmc-pom-opplugin", new Object[0]),
                                    j + 1));
                        }

                        String supplymode = entryObj.getString("retsupplymode");
                        // The owner is required only when the supply mode is exactly "bos_org";
                        // other modes may leave retsupplierid empty.
                        if ("bos_org".equals(supplymode) && null == entryObj.get("retsupplierid")) {
                            this.addErrorMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString(
                                            "组件退料明细中第%1$s行组件的货主类型为业务单元时，货主不允许为空。",
                                            "OrderRestructureVal_17", "mmc-pom-opplugin", new Object[0]),
                                    j + 1));
                        }

                        // 启用工序管理时，组件所属工序须存在于改制后工艺中
                        String oprparent = entryObj.getString("retoprparent");
                        String oprno = entryObj.getString("retoprno");
                        // The check needs both fields non-blank and a non-empty route set, so a
                        // row with only a sequence, or a document without a route, is never
                        // flagged; otherwise a sequence "A" with number "10" must appear in the
                        // route as "A10".
                        if (StringUtils.isNotBlank(oprparent) && StringUtils.isNotBlank(oprno)
                                && processrouteSet.size() > 0 && !processrouteSet.contains(oprparent + oprno)) {
                            this.addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString(
                                            "组件退料明细中第%1$s行组件的所属工序序列和工序号不存在于改制后工艺中，提交失败。",
                                            "OrderRestructureVal_11", "mmc-pom-opplugin", new Object[0]), j + 1));
                        }
                    }

                    // 子组件的物料是否不为改制前产品或改制后产品
                    // 子组件的货主不为空
                    // 子组件的工序是否存在于改制后工艺中

                    for (int j = 0; j < scrapentryCol.size(); j++) {
                        DynamicObject entryObj = scrapentryCol.get(j);
                        DynamicObject scrapmftmaterial = entryObj.getDynamicObject("scrapmftmaterial");
                        // Same product-id exclusion as the return rows, reusing idSet for the
                        // scrap rows.
                        if (null != scrapmftmaterial && idSet.contains(scrapmftmaterial.getLong("id"))) {
                            this.addErrorMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString(
                                            "组件报废明细中第%1$s行组件编码不允许为改制前产品编码、改制后产品编码，提交失败。",
                                            "OrderRestructureVal_16", "mmc-pom-opplugin", new Object[0]),
                                    j + 1));
                        }

                        String supplymode = entryObj.getString("scrapsupplymode");
                        // Same owner rule as the return rows, keyed on scrapsupplymode and
                        // scrapsupplierid.
                        if ("bos_org".equals(supplymode) && null == entryObj.get("scrapsupplierid")) {
                            this.addErrorMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString(
                                            "组件报废明细中第%1$s行组件的货主类型为业务单元时，货主不允许为空。",
                                            "OrderRestructureVal_18", "mmc-pom-opplugin", new Object[0]),
                                    j + 1));
                        }

                        // 启用工序管理时，组件所属工序须存在于改制后工艺中
                        String oprparent = entryObj.getString("scrapoprparent");
                        String oprno = entryObj.getString("scrapoprno");
                        // Same route-membership rule as the return rows, with the same skip
                        // conditions: a blank field or an empty processrouteSet.
                        if (StringUtils.isNotBlank(oprparent) && StringUtils.isNotBlank(oprno)
                                && processrouteSet.size() > 0 && !processrouteSet.contains(oprparent + oprno)) {
                            this.addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString(
                                            "组件报废明细中第%1$s行组件的所属工序序列和工序号不存在于改制后工艺中，提交失败。",
                                            "OrderRestructureVal_12", "mmc-pom-opplugin", new Object[0]), j + 1));
                        }
                    }
                    // Requisition rows get only the owner and operation checks here; their
                    // material is not compared against idSet.
                    for (int j = 0; j < mrqentryCol.size(); j++) {
                        DynamicObject entryObj = mrqentryCol.get(j);
                        String supplymode = entryObj.getString("mrqsupplymode");
                        // An owner is required when the supply mode is "bos_org", and the message
                        // reports a one-based row number.
                        if ("bos_org".equals(supplymode) && null == entryObj.get("mrqsupplierid")) {
                            this.addErrorMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString(
                                            "组件领料明细中第%1$s行组件的货主类型为业务单元时，货主不允许为空。",
                                            "OrderRestructureVal_19", "mmc-pom-opplugin", new Object[0]),
                                    j + 1));
                        }

                        // 启用工序管理时，组件所属工序须存在于改制后工艺中
                        String oprparent = entryObj.getString("mrqoprparent");
                        String oprno = entryObj.getString("mrqoprno");
                        // The route-membership test matches the other two entries, so all three
                        // component entries follow one operation rule during submit.
                        if (StringUtils.isNotBlank(oprparent) && StringUtils.isNotBlank(oprno)
                                && processrouteSet.size() > 0 && !processrouteSet.contains(oprparent + oprno)) {
                            this.addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString(
                                            "组件领料明细中第%1$s行组件的所属工序序列和工序号不存在于改制后工艺中，提交失败。",
                                            "OrderRestructureVal_13", "mmc-pom-opplugin", new Object[0]), j + 1));
                        }
                    }
                }
            }
        }
    }

}
