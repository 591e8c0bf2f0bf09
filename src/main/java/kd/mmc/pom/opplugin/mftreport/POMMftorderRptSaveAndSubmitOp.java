/*
 * Save and submit plugin for the production task report. It declares the summary entry, process
 * report entry and header fields to load, including the order line id, quality org, production
 * department, cost center, actual begin and finish times, book date and source type. It also
 * registers the bill validator, and it does nothing after the transaction.
 */
package kd.mmc.pom.opplugin.mftreport;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.mmc.pom.opplugin.mftreport.validator.POMMftorderReptBillValidator;

/**
 * 生产任务汇报单-保存 操作插件
 */
public class POMMftorderRptSaveAndSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 属性预加载
     * @param e 事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // 主生产订单行Id
        fieldKeys.add("sumentry.mftentryid");
        // 行号
        fieldKeys.add("sumentry.seq");
        // 让步接收数量（辅库存单位）
        fieldKeys.add("sumentry.concesionbsqty");
        // 质检组织
        fieldKeys.add("sumentry.qualityorg");
        // 是否检验物料
        fieldKeys.add("sumentry.ischeckmaterial");
        // 生产部门
        fieldKeys.add("sumentry.producedept");
        // 成本中心
        fieldKeys.add("sumentry.ecostcenter");
        // 工序汇报分录
        fieldKeys.add("sumentry.subentryentity");
        // 行号
        fieldKeys.add("subentryentity.seq");
        // 工时信息分录--实际开始生产时间
        fieldKeys.add("subentryentity.repactualbegintime");
        // 工时信息分录--实际完工时间
        fieldKeys.add("subentryentity.repactualfinishtime");
        // 记账日期
        fieldKeys.add("bookdate");
        // 来源类型
        fieldKeys.add("srctype");

    }

    /**
     * 添加操作校验器
     * @param e 操作事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only the bill validator runs here; the list validator that the audit plugin registers is
        // not added.
        e.addValidator(new POMMftorderReptBillValidator());
    }

    /**
     * Left empty, so saving or submitting pushes no downstream bill and changes no production
     * order.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
