/*
 * Validates tool bills on submit, one bill at a time. For each bill with at least one stock entry
 * row, five independent checks run in turn: duplicate priority within a replace group, owner
 * required for the bos_org supply mode, demand quantity not below the pushed-down quantity, start
 * and end use times, and duplicate material within a replace group. Each check gathers 1-based row
 * numbers and reports them against the bill, so one bill can collect several messages. Only the
 * working-day check is a warning rather than an error.
 */
package kd.mmc.pom.opplugin.mro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工具提交校验
 */
public class MROToolSubmitOnAddVal extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject tool = rowDataEntity.getDataEntity();
            DynamicObject org = tool.getDynamicObject("org");
            DynamicObjectCollection stockEntrys = tool.getDynamicObjectCollection("stockentry");
            // Bills with no stock entry rows skip all five checks.
            if (!stockEntrys.isEmpty()) {
                //1.校验优先级和替代组
                valLevel(stockEntrys, rowDataEntity);
                //2.校验供应类型
                valSupply(stockEntrys, rowDataEntity);
                //3.校验需求基本数量是否小于下推工具申请数量
                valQty(stockEntrys, rowDataEntity);
                //4.校验使用时间,开始使用时间必须在工作日内
                valUseTime(stockEntrys, rowDataEntity, org);
                //5.校验替代组维修物料重复
                valRepGroup(stockEntrys, rowDataEntity);
            }
        }
    }

    /**
     * Keys each row by replace group plus material primary key and keeps the index of the first
     * row seen; a later row with the same key is reported against that first row. With three
     * matching rows at indexes 0, 1 and 2, the messages name rows 1 and 2, then rows 1 and 3,
     * because the stored index is never overwritten. Rows with an empty group or no material are
     * skipped.
     */
    private void valRepGroup(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity) {
        //校验替代组维修物料重复
        Map<String, Integer> groupLevelMap = new HashMap(16);
        Integer seq;
        for (int i = 0; i < stockEntrys.size(); ++i) {
            DynamicObject stockEntry = stockEntrys.get(i);
            DynamicObject master = stockEntry.getDynamicObject("materielmasterid");
            String replaceGroup = stockEntry.getString("entryreplacegroup");
            if (!"".equals(replaceGroup) && master != null) {
                seq = groupLevelMap.get(replaceGroup + "|" + master.getPkValue());
                if (seq == null) {
                    groupLevelMap.put(replaceGroup + "|" + master.getPkValue(), i);
                } else {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%1$s行与第%2$s行“工具件号”和“替代组”一致，请修改。", "MROToolSubmitOnAddVal_5", "mmc-pom-opplugin", new Object[0]), seq + 1, i + 1));
                }
            }
        }
    }

    private void valUseTime(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity, DynamicObject org) {
        //4.开始使用时间，必须在工作日内
        List<Integer> list = new ArrayList<>();
        List<Integer> workList = new ArrayList<>();
        for (int i = 0; i < stockEntrys.size(); i++) {
            DynamicObject stockdym = stockEntrys.get(i);
            Date begintime = stockdym.getDate("begintime");
            // A row is flagged for the warning when the date the calendar helper returns for the
            // org and begintime differs from begintime itself.
            Date workDate = CalendarUtils.getRecentleWorkDate(org, begintime);
            if (!begintime.equals(workDate)) {
                workList.add(i + 1);
            }
            Date endtime = stockdym.getDate("endtime");

            // Only an end strictly before the start is an error; equal times pass.
            if (endtime.compareTo(begintime) < 0) {
                list.add(i + 1);
            }
        }
        // All offending rows share one message, with the row numbers joined by commas; for
        // example, rows 2 and 5 give "2,5".
        if (!list.isEmpty()) {
            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录结束使用时间不能小于开始使用时间。", "MROToolSubmitOnAddVal_3", "mmc-pom-opplugin", new Object[0]), list.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!workList.isEmpty()) {
            this.addWarningMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录开始使用时间不在工作日内", "MROToolSubmitOnAddVal_6", "mmc-pom-opplugin", new Object[0]), workList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
    }

    private void valQty(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity) {
        //3.分录需求基本数量大于或等于下推工具申请基本数量。
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < stockEntrys.size(); i++) {
            DynamicObject stockdym = stockEntrys.get(i);
            BigDecimal demandqty = stockdym.getBigDecimal("demandqty");
            BigDecimal outqty = stockdym.getBigDecimal("outqty");
            // Equal quantities pass; a demand of 5 against an outqty of 6 flags the row.
            if (demandqty.compareTo(outqty) < 0) {
                list.add(i + 1);
            }
        }
        if (!list.isEmpty()) {
            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录需求基本数量不能小于下推工具申请基本数量。", "MROToolSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]), list.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
    }

    private void valSupply(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity) {
        //2.如果供应类型选择业务单元,则货主必填。
        List<Integer> supplierList = new ArrayList<>();
        for (int i = 0; i < stockEntrys.size(); i++) {
            DynamicObject stockdym = stockEntrys.get(i);
            String supplyfield = (String) stockdym.get("supplymode");
            DynamicObject supply = (DynamicObject) stockdym.get("supplierid");
            // The owner is required only when supplymode is bos_org; other modes accept an empty
            // supplierid.
            if (supply == null && "bos_org".equals(supplyfield)) {
                supplierList.add(i + 1);
            }
        }
        if (!supplierList.isEmpty()) {
            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录货主类型为业务单元，货主必填。", "MROToolSubmitOnAddVal_1", "mmc-pom-opplugin", new Object[0]), supplierList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
    }

    /**
     * Same pattern as valRepGroup, keyed by replace group plus priority, e.g. group "G" with level
     * 1 gives key "G|1". Rows with a blank group are not checked.
     */
    private void valLevel(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity) {
        //1.分录优先级和替代组重复。
        Map<String, Integer> groupLevelMap = new HashMap(16);
        Integer seq;
        for (int i = 0; i < stockEntrys.size(); ++i) {
            DynamicObject stockEntry = stockEntrys.get(i);
            Integer level = stockEntry.getInt("entrylevel");
            String replaceGroup = stockEntry.getString("entryreplacegroup");
            if (!"".equals(replaceGroup)) {
                seq = groupLevelMap.get(replaceGroup + "|" + level);
                if (seq == null) {
                    groupLevelMap.put(replaceGroup + "|" + level, i);
                } else {
                    // seq is the 0-based index of the first row with this key, so seq + 1 and i +
                    // 1 give the 1-based row numbers shown to the user.
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%1$s行与第%2$s行“优先级”和“替代组”一致，请修改。", "MROToolSubmitOnAddVal_2", "mmc-pom-opplugin", new Object[0]), seq + 1, i + 1));
                }
            }
        }
    }

}
