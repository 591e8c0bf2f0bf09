/*
 * Batch-creates maintenance orders of entity pom_mroorder from the first data entity of the
 * operation, inside the operation transaction. It reads a count and the shared header values from
 * that entity. It draws that many bill numbers from the transaction type's code rule and that many
 * ids from the ORM. It first saves one batch-job log whose entry rows list every new id, then
 * builds and saves the orders. The first and last numbers are also written back to the source
 * entity, and a failed save of either the log or the orders throws a KDBizException with the save
 * message.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.coderule.mro.MROOrderCodeRuleHelper;

public class MROOrderBatchCreateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity is used, as the source of one batch; any further entities are
        // ignored, and an empty array does nothing.
        if(dataEntities.length > 0) {
            DynamicObject bill = dataEntities[0];
            // 批量创建维修工单及批量作业日志
            batchCreateMROOrder(bill);
        }
    }

    private void batchCreateMROOrder(DynamicObject bill) {
        int count = bill.getInt("billcount");
        DynamicObject transactiontype = bill.getDynamicObject("transactiontype");
        DynamicObject project = bill.getDynamicObject("project");
        // The bill type is loaded once by a fixed id, and the same object is set on every new
        // order.
        DynamicObject billtype = BusinessDataServiceHelper.loadSingleFromCache(1387624395492574208L, "bos_billtype", "id");

        // 根据事务类型的编码规则生成单据编号
        DynamicObject codeDynamic = MROOrderCodeRuleHelper.getTransactionTypeCodeMode((Long) transactiontype.getPkValue());
        // Number i in this list becomes the bill number of order i; later steps read entries 0 and
        // count - 1, so they rely on count being at least one and on the list holding count
        // entries.
        List<String> genCodeRuleNumbers = MROOrderCodeRuleHelper.genCodeRuleNumbers(codeDynamic, project, "", count);
        DynamicObject[] newOrders = new DynamicObject[count];
        // 批量生成工单id
        ORM orm = ORM.create();
        // Ids are drawn up front so the log rows can reference orders that are saved only later;
        // id i pairs with bill number i.
        long[] genLongIds = orm.genLongIds("pom_mroorder", count);

        // 批量创建维修工单日志
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pom_mrobatchjoblog");
        DynamicObjectCollection logEntryEntity = log.getDynamicObjectCollection("entryentity");
        // The log number spans the batch, e.g. numbers A001, A002, A003 give "A001-A003"; with a
        // count of one both halves are the same number.
        log.set("billno", String.format("%1$s-%2$s", genCodeRuleNumbers.get(0), genCodeRuleNumbers.get(count - 1)));
        log.set("cardbillno", bill.get("cardbillno"));
        log.set("project", project);
        log.set("transactiontype", transactiontype);
        log.set("workstage", bill.get("workstage"));
        log.set("creater", RequestContext.get().getCurrUserId());

        // One log row per generated id, in the same order the orders are built.
        for (long pkId : genLongIds) {
            DynamicObject logRow = new DynamicObject(logEntryEntity.getDynamicObjectType());
            logRow.set("orderid", pkId);
            logEntryEntity.add(logRow);
        }

        OperateOption optionLog = OperateOption.create();
        OperationResult saveOperateLog = SaveServiceHelper.saveOperate("pom_mrobatchjoblog",
            new DynamicObject[] {log}, optionLog);
        // The log is saved before any order is built, so a failed log save stops the method before
        // orders exist.
        if (!saveOperateLog.isSuccess()) {
            throw new KDBizException(saveOperateLog.getMessage());
        }

        for (int i = 0; i < count; i++) {
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
            String orderno = genCodeRuleNumbers.get(i);
            // Setting the pre-generated id ties this order to its log row.
            order.set("id", genLongIds[i]);
            order.set("billno", orderno);
            order.set("org", bill.get("createorg"));
            order.set("transactiontype", transactiontype);
            order.set("billdate", TimeServiceHelper.now());
            order.set("entitytype", "pom_mroorder");
            order.set("isshowlist", Boolean.TRUE);
            order.set("billtype", billtype);
            order.set("billstatus", "A"); // 暂存状态

            DynamicObjectCollection entryentity = order.getDynamicObjectCollection("treeentryentity");
            // Each new order gets exactly one tree entry row, filled from the source entity and
            // the project.
            DynamicObject row = new DynamicObject(entryentity.getDynamicObjectType());

            // 项目
            row.set("project", project);
            // 卡片标题
            row.set("cardtitle", bill.get("cardtitle"));
            // 类型
            row.set("producttype", "C");
            // 产品
            row.set("material", bill.get("material"));
            // 单位
            row.set("unit", bill.get("unit"));
            // 数量
            row.set("qty", bill.get("qty"));
            // 基本单位
            row.set("baseunit", bill.get("baseunit"));
            // 基本数量
            row.set("baseqty", bill.get("baseqty"));
            // mra分类
            row.set("mratype", bill.get("mratype"));
            // 工单项目中设备清单
            row.set("materielmtc", project.get("devices"));
            // 区域
            row.set("zone", bill.get("zone"));
            // 工序
            row.set("workstage", bill.get("workstage"));
            // 区域
            row.set("area", bill.get("area"));
            // 维修专业
            row.set("maintrade", bill.get("maintrade"));
            // ATA系统
            row.set("atatype", bill.get("atatype"));
            // ATA章节
            row.set("ata", bill.get("ata"));
            // 计划开始时间
            row.set("planbegintime", TimeServiceHelper.now());
            // 计划完工时间
            row.set("planendtime", TimeServiceHelper.now());
            // 客户
            row.set("customer", project.get("customer"));
            // 需求控制号
            row.set("controlno", bill.get("controlno"));

            entryentity.add(row);

            newOrders[i] = order;
        }

        // The number range is set on the source entity only after all numbers are known; this
        // method does not save that entity itself.
        bill.set("ordernofrom", genCodeRuleNumbers.get(0));
        bill.set("ordernoto", genCodeRuleNumbers.get(count - 1));

        // 保存动态对象的列表
        OperateOption option = OperateOption.create();
        // All orders are saved in one call, and a failure is raised with the save message.
        OperationResult saveOperate =
            SaveServiceHelper.saveOperate("pom_mroorder", newOrders,
                option);
        if (!saveOperate.isSuccess()) {
            // 反回错误提示
            throw new KDBizException(saveOperate.getMessage());
        }
    }

    /**
     * Returns the project's workcontent only when the project is present and flagged isspecial;
     * otherwise it returns an empty string.
     */
    private String getTitleFromProject(DynamicObject project) {
        if (project != null) {
            boolean isspecial = project.getBoolean("isspecial");
            if (isspecial) {
                return project.getString("workcontent"); // 任务内容
            }
        }
        return "";
    }

}
