/*
 * Validates manufacturing order change bills for the operations this validator is attached to;
 * each check adds errors to the bill rather than stopping. Every row with a source order row must
 * point at a pom_mftorder row in the states the message describes. Every row that controls report
 * quantity must not push more than its report limit. Only on the submit key is each row's inbound
 * limit also compared with its accumulated inbound quantities, and reported row numbers are
 * 1-based.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单变更单提交校验
 */
public class XMftOrderSubmitOnAddVaOp extends AbstractValidator {

    @Override
    public void validate() {
        this.getOperateKey();

        // Reused across bills and cleared at the start of each, so each bill's message lists only
        // its own rows.
        List<Integer> commonCheckList = new ArrayList<Integer>();  //通用校验箩筐

        for (int i = 0; i < dataEntities.length; i++) {
            commonCheckList.clear();
            DynamicObject xMftorderchange = dataEntities[i].getDataEntity();
            DynamicObjectCollection xMftEntry = xMftorderchange.getDynamicObjectCollection("treeentryentity");

            //通用校验
            commonValidate(xMftEntry, commonCheckList);

            validateRPTQty(dataEntities[i]);
            if(!commonCheckList.isEmpty()){
                // Rows are joined with commas; for example, rows 2 and 5 give "2,5".
                String str = commonCheckList.stream().map(String::valueOf).collect(Collectors.joining(","));
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("生产工单变更单第%s条分录对应的生产工单行，行状态须满足条件：计划状态为“计划确认”或“下达”；任务状态不为“完工”；业务状态为“正常”。","XMftOrderSubmitOnAddVaOp_0", "mmc-pom-opplugin", new Object[0]), str));
            }

            // Checks this validator's own operation key, so other operations skip the inbound
            // quantity check.
            if("submit".equals(this.getOperateKey())){
                //提交校验 只有变更单提交才会执行此项校验
                List<Integer> submitCheckList = new ArrayList<Integer>();  //提交校验箩筐
                submitValidate(xMftEntry, submitCheckList);
                if(!submitCheckList.isEmpty()){
                    String ers = submitCheckList.stream().map(String::valueOf).collect(Collectors.joining(","));
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("生产工单变更单第%s行，录入的基本数量小于累计入库基本数量，提交失败。", "XMftOrderSubmitOnAddVaOp_2", "mmc-pom-opplugin", new Object[0]), ers));

                }
            }

        }
    }

    /**
     * Looks up the source order row by id, parsing the stored value as a Long. The row must have
     * plan status B or C, a task status other than C and business status A. One exists query runs
     * per row that has a source, and rows without one are skipped.
     */
    private void commonValidate(DynamicObjectCollection entry, List<Integer> rowList) {
        int entrycount = entry.getRowCount();
        for(int i=0;i<entrycount;i++){
            DynamicObject entryRow = entry.get(i);
            Object object = entryRow.get("srcbillentryid");
            if(!StringUtils.isBlank(object)){
                //通用校验
                //计划状态为下达或计划确认
                //且任务状态!=C：完工
                //且业务状态=A：正常
                QFilter filter = new QFilter("treeentryentity.id", "=", Long.valueOf(object.toString()));
                filter.and(new QFilter("treeentryentity.planstatus", "in", new String[]{"B", "C"}));
                filter.and(new QFilter("treeentryentity.taskstatus", "!=", "C"));
                filter.and(new QFilter("treeentryentity.bizstatus", "=", "A"));
                boolean exists = QueryServiceHelper.exists("pom_mftorder", new QFilter[]{filter});
                if(!exists){
                    rowList.add(1+i);
                }
            }
        }

    }



    /**
     * Sums the qualified, unqualified, scrap, rework and waiting-check inbound quantities, and
     * flags the row when inwarmax is below that sum; equal values pass. For example, 5+1+0+0+2=8
     * against an inwarmax of 7 flags the row, while an inwarmax of 8 passes.
     */
    private void submitValidate(DynamicObjectCollection entry, List<Integer> rowList) {
        int entrycount = entry.getRowCount();
        for(int i=0;i<entrycount;i++) {
            DynamicObject entryrow = entry.get(i);
            BigDecimal quainwaqty = (BigDecimal) entryrow.get("quainwaqty");
            BigDecimal unquainwaqty = (BigDecimal) entryrow.get("unquainwaqty");
            BigDecimal scrinwaqty = (BigDecimal) entryrow.get("scrinwaqty");
            BigDecimal repinwaqty = (BigDecimal) entryrow.get("repinwaqty");
            BigDecimal waitcheckqty = (BigDecimal) entryrow.get("waitcheckqty");
            BigDecimal suminwaqty = quainwaqty.add(unquainwaqty).add(scrinwaqty).add(repinwaqty).add(waitcheckqty);
            BigDecimal inwarmax = (BigDecimal) entryrow.get("inwarmax");
            if(inwarmax.compareTo(suminwaqty)<0){
                rowList.add(1+i);
            }
        }
    }

    /**
     * Adds a separate error for each offending row instead of one combined message, and skips rows
     * where isconreportqty is false. For example, rptqty 10 with repmaxqty 8 on the third row
     * yields an error naming row 3.
     */
    private void validateRPTQty(ExtendedDataEntity extendedDataEntity) {

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < entry.size(); i++) {

            DynamicObject entryrow = entry.get(i);
            BigDecimal rptqty = entryrow.getBigDecimal("rptqty");// 下推汇报数量
            BigDecimal rptmaxqty = entryrow.getBigDecimal("repmaxqty");//汇报上限数量
            boolean isconreportqty = entryrow.getBoolean("isconreportqty");

            if (isconreportqty && rptmaxqty.compareTo(rptqty) < 0) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%s行分录的“下推汇报数量”须小于等于“汇报上限数量”。"
                        , "XMftOrderSubmitOnAddVaOp_4", "mmc-pom-opplugin", new Object[0]), i + 1));
            }
        }
    }
}
