/*
 * An operation service plugin that finishes the audit of MRO orders. Before the transaction, it
 * marks every row as plan-confirmed with the current time. At the end of the transaction,
 * generateNumber assigns order numbers by project and code rule, writes them to the head and to
 * the rows' headbillno, and saves. After the operation transaction, it flags each bill for list
 * display, builds a per-row department control number from today's date and orderbillno, and saves
 * again. The control number therefore depends on the orderbillno that generateNumber writes; bills
 * still without one get no control number.
 */
package kd.mmc.pom.opplugin.mro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.coderule.mro.MROOrderCodeRuleHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringUtils;

/**
 * MRO 计划单据审核后处理插件
 *
 */
public class OrderAuditAfterExeOp extends AbstractOperationServicePlugIn {

    /**
     * Logs only the case where the code rule returned fewer numbers than there are bills in a
     * group.
     */
    private static final Log logger = LogFactory.getLog(OrderAuditAfterExeOp.class);

    /**
     * The three keys below index the per-group map that generateNumber fills and later reads back.
     */
    private static final String STR_PROJECT = "project";           //车间项目
    private static final String STR_SOURCEBILLNUMBER = "sourceBillNumber"; //来源单据
    private static final String STR_CODERULE = "codeRule";         //编码规则
    /**
     * 设置字段过滤
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Lists the head and row fields to load for the operation; every field the plugin reads or
        // sets below appears here.
        e.getFieldKeys().add("billno");     //单据编号
        e.getFieldKeys().add("orderbillno");   //检修单号
        e.getFieldKeys().add("isshowlist");   //是否显示到列表
        e.getFieldKeys().add("numberautogen");    //是否生成单号
        e.getFieldKeys().add("org");       //经营单位
        e.getFieldKeys().add("transactiontype");    //事务类型
        e.getFieldKeys().add("planstatus");     //计划状态
        e.getFieldKeys().add("plansuretime");    //计划确认时间
        //分录字段
        e.getFieldKeys().add("treeentryentity.baseqty");   //基本数量
        e.getFieldKeys().add("treeentryentity.qty");   //数量
        e.getFieldKeys().add("treeentryentity.producedept");   //检修部门
        e.getFieldKeys().add("treeentryentity.sourcebillnumber");   //来源单号
        e.getFieldKeys().add("treeentryentity.plandeptcontrolno");   //本部门控制号
        e.getFieldKeys().add("treeentryentity.headbillno");   //检修单号
        e.getFieldKeys().add("treeentryentity.project");   //车间项目
    }

    /**
     * 事务结束
     * 生成编码
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        super.endOperationTransaction(e);
        // The event's entities replace this.dataEntities, so numbering and saving act on the bills
        // of this event.
        this.dataEntities = e.getDataEntities();
        generateNumber(this.dataEntities);
        // Saving is needed to persist orderbillno, numberautogen and headbillno, which
        // generateNumber only sets in memory.
        SaveServiceHelper.save(this.dataEntities);
    }


    /**
     * 更新本部门控制号
     * 是否显示到列表
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        this.dataEntities = e.getDataEntities();
        Date now = new Date();
        // The formatter is created per call and gives the date part, so a bill numbered X gets
        // "yyyyMMdd-X" on every row.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        for (DynamicObject nrMroOrderBill : this.dataEntities) {
            //是否显示到列表
            nrMroOrderBill.set("isshowlist","1");
            // Only bills with a non-blank orderbillno and a row collection get control numbers.
            if (null != nrMroOrderBill && StringUtils.isNotBlank(nrMroOrderBill.getString("orderbillno"))
                    && null != nrMroOrderBill.getDynamicObjectCollection("treeentryentity")) {
                //给本部门控制号赋值
                DynamicObjectCollection cols = nrMroOrderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : cols) {
                    entry.set("plandeptcontrolno",sf.format(now) + "-" + nrMroOrderBill.get("orderbillno"));
                }
            }
        }
        // The second save persists isshowlist and plandeptcontrolno.
        SaveServiceHelper.save(this.dataEntities);
    }

    /**
     * 生成编码
     * @param dynamicObjects
     */
    public void generateNumber(DynamicObject[] dynamicObjects) {
        // codeMap groups bills by a key of project plus code rule; codeObjectMap keeps, per key,
        // the project, rule and source bill number needed to request numbers.
        Map<String, List<DynamicObject>> codeMap = new HashMap<>(16);
        Map<String, Map<String, Object>> codeObjectMap = new HashMap<>(16);
        for (DynamicObject data : dynamicObjects) {
            DynamicObject transactiontype = (DynamicObject) data.get("transactiontype");
            // Bills without a transaction type or without a code rule for it are never grouped, so
            // they keep whatever orderbillno they already had.
            DynamicObject codeRule = getCodeRule(transactiontype);
            if (codeRule != null) {
                //获取检修项目
                DynamicObject project = MRONRCUtils.getProject(data);

                //需要项目和编码规则组合
                String keyString = MRONRCUtils.getKeyString(project, codeRule);

                List<DynamicObject> rowIndexList = codeMap.get(keyString);
                if (rowIndexList == null) {
                    rowIndexList = new ArrayList<>(16);
                }

                rowIndexList.add(data);
                codeMap.put(keyString, rowIndexList);

                Map<String, Object> codeObject = codeObjectMap.get(keyString);
                // The first bill of a group fixes the stored project and rule; later bills with
                // the same key reuse them.
                if (codeObject == null) {
                    codeObject = new HashMap<>(16);
                    codeObject.put(STR_PROJECT, project);
                    // The source bill number passed to the code rule is always an empty string.
                    codeObject.put(STR_SOURCEBILLNUMBER, "");
                    codeObject.put(STR_CODERULE, codeRule);
                    codeObjectMap.put(keyString, codeObject);
                }
            }
        }

        for (Map.Entry<String, List<DynamicObject>> codeEntrys : codeMap.entrySet()) {
            String keyString = codeEntrys.getKey();
            List<DynamicObject> rowIndexList = codeEntrys.getValue();
            if (!rowIndexList.isEmpty()) {
                Map<String, Object> codeObject = codeObjectMap.get(keyString);
                DynamicObject project = codeObject.get(STR_PROJECT) == null ? null : (DynamicObject)codeObject.get(STR_PROJECT);
                DynamicObject codeRule = codeObject.get(STR_CODERULE) == null ? null : (DynamicObject)codeObject.get(STR_CODERULE);
                String sourceBillNumber = codeObject.get(STR_SOURCEBILLNUMBER) == null ? null : (String)codeObject.get(STR_SOURCEBILLNUMBER);
                // Requests as many numbers as the group has bills; for example, three bills in one
                // group ask for three numbers, which are handed out by list position.
                List<String> codeList = MROOrderCodeRuleHelper.genCodeRuleNumbersByImmediately(codeRule, project, sourceBillNumber, rowIndexList.size());
                int codeSize = codeList.size();
                // If no numbers come back, the whole group is left unnumbered.
                if (codeSize > 0) {
                    for (int i = 0; i < rowIndexList.size(); i++) {
                        DynamicObject mroOrder = rowIndexList.get(i);
                        String orderbillno;
                        // If fewer numbers come back than there are bills, the extra bills are
                        // only logged; for example, two numbers for three bills leave the third
                        // unnumbered.
                        if (codeSize < i + 1) {
                            logger.info("error:codeSize = " + codeSize + ",rowIndexList = " + rowIndexList.size());
                        } else {
                            orderbillno = codeList.get(i);
                            mroOrder.set("orderbillno", orderbillno);
                            mroOrder.set("numberautogen", true);
                            //给头部检修单号赋值
                            DynamicObjectCollection entrys = mroOrder.getDynamicObjectCollection("treeentryentity");
                            for (DynamicObject entry : entrys) {
                                // Each row's headbillno mirrors the head order number, so rows
                                // carry the same number as their bill.
                                entry.set("headbillno",orderbillno);
                            }
                        }
                    }
                }
            }
        }

    }



    /**
     * A null transaction type yields no rule, so generateNumber skips that bill.
     */
    private DynamicObject getCodeRule(DynamicObject transactionType) {
        if (transactionType == null) {
            return null;
        } else {
            return MROOrderCodeRuleHelper.getTransactionTypeCodeMode(transactionType.getLong("id"));
        }
    }

    /**
     * 开始事务前，即在beforeDoOperation后执行
     * 更新计划确认时间，计划状态
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // Orders are keyed by primary key, so entities that share a key collapse to the last one.
        Map<Object, DynamicObject> orders = this.loadMtfOrders(e.getDataEntities());

        Set<Object> transactionTypeIds = new HashSet<>(16);

        Date date = new Date();
        // Every row of every loaded order gets the plan-confirmed status and the same timestamp
        // taken once before the loop.
        for(DynamicObject order : orders.values()) {
            if(order.getDynamicObject("transactiontype") != null) {
                transactionTypeIds.add(order.getDynamicObject("transactiontype").getPkValue());
            }
            //修改计划状态，更新计划确认时间
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            for(int j = 0; j < entryCol.size(); ++j) {
                DynamicObject entry = entryCol.get(j);
                entry.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
                entry.set("plansuretime",date);
            }

        }
    }

    private Map<Object, DynamicObject> loadMtfOrders(DynamicObject[] dataEntities) {
        // Null or empty input gives an empty map, so beforeExecuteOperationTransaction changes
        // nothing.
        if (dataEntities != null && dataEntities.length != 0) {
            Map<Object, DynamicObject> orders = new HashedMap(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                orders.put(dataEntity.getPkValue(), dataEntity);
            }
            return orders;
        } else {
            return new HashedMap(0);
        }
    }

}
