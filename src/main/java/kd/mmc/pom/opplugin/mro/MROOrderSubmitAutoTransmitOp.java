/*
 * Runs follow-up actions after a maintenance-order operation on the orders that succeeded. It
 * groups those orders by the projects of their tree entry rows and asks the project state service
 * for each project's state control rules. It then applies the matching rule: after submit, the
 * orders are audited; after audit, orders without a row at plan status C are transmitted. Errors
 * are collected in a shared StringBuilder and raised as one KDBizException. onPreparePropertys
 * makes sure the id, number, org and row project are loaded for this.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.business.mroorder.MroOrderAutoTransmitUtils;

public class MROOrderSubmitAutoTransmitOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MROOrderSubmitAutoTransmitOp.class);
    private static final String KEY_ENTITY_MROORDER = "pom_mroorder";
    private static final String KEY_MROORDERID = "mroorderid";
    private static final String KEY_BILLNO = "billno";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("treeentryentity.project");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        OperationResult operationResult = this.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Success ids are parsed through their string form into Long so they compare with
        // row.getLong("id"); entities whose operation failed are skipped below.
        Set<Long> submitMroOrder = new HashSet<>(successPkIds.size());
        for (Object spid:successPkIds) {
            submitMroOrder.add(Long.parseLong(spid.toString()));
        }

        Map<Long,String> orderNameMap = new HashMap<>(successPkIds.size());
        // Maps project id to the ids of the successful orders with a row in that project; an order
        // with rows in two projects appears under both.
        Map<Long, Set<Long>> projectOrderMap = new HashMap<>(16);
        Set<Long> projectIdSet = new HashSet<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject row: dataEntities) {
            String billno = row.getString("billno");
            Long orderid = row.getLong("id");
            if (submitMroOrder.contains(orderid)) {
                DynamicObjectCollection treeentryentity = row.getDynamicObjectCollection("treeentryentity");
                Set<Long> set = null;
                for (DynamicObject cell: treeentryentity) {
                    DynamicObject project = cell.getDynamicObject("project");
                    if (project != null) {
                        Long pkvalue = (Long)project.getPkValue();
                        // Each project keeps one set instance, so adding an order to it updates
                        // the map entry directly.
                        if (projectOrderMap.containsKey(pkvalue)) {
                            set = projectOrderMap.get(pkvalue);
                            set.add(orderid);
                            projectOrderMap.put(pkvalue, set);
                        } else {
                            set = new HashSet<>(16);
                            set.add(orderid);
                            projectOrderMap.put(pkvalue, set);
                        }
                       // projectIdSet ends up with the same keys as projectOrderMap and is what
                       // the state service is queried with.
                       projectIdSet.add(pkvalue); 
                    }
                }
                // The bill number is kept by order id and handed to the audit and transmit
                // utility.
                orderNameMap.put(row.getLong("id"), billno);
            }
        }

        // When no successful order has a project, no rules are fetched and nothing follows.
        if (!projectOrderMap.isEmpty()) {
            Long startdate;
            Long enddate;
            //取单据实体
            String entityNum = "pom_mronrc";
            
            // The entity name of the first entity is compared with the bcbill of each rule, so
            // rules only apply to the entity this operation ran on.
            if (e.getDataEntities().length > 0) {
                entityNum = e.getDataEntities()[0].getDataEntityType().getName();
            }
            
            startdate = System.currentTimeMillis();
            logger.info("MROOrderSubmitAutoTransmitOp begin getStateControlRules.....projectIdSet.size="+projectIdSet.size());
            //注意这里的返回是由map组成的map    <项目id,List<bcbill,bcoperationobject>>  
            //bcbill是单据实体
            //bcoperationobject是规则中的配置菜单
            Object invokeBizService = DispatchServiceHelper.invokeBizService("bd", "mpdm", "StateService", "getStateControlRules" , new Object[] {"pmpd_project",projectIdSet});
            Map<String, Map<Long,List<Map<String,String>>>> projectMap = (Map) invokeBizService;
            enddate = System.currentTimeMillis() - startdate;
            logger.info("MROOrderSubmitAutoTransmitOp end getStateControlRules.....cost:" + enddate + "ms");
            StringBuilder error = new StringBuilder();
            
            for (Map.Entry<String, Map<Long, List<Map<String, String>>>> sMap : projectMap.entrySet()) { 
                String key = sMap.getKey();
                // Only the "data" section holds per-project rules; any other key is ignored.
                if ("data".equals(key)) {
                    Map<Long,List<Map<String,String>>> project = sMap.getValue();
                    try {
                        logger.info("MROOrderSubmitAutoTransmitOp exec autoTransmitOp");
                    autoTransmitOp(entityNum,projectOrderMap,project,operationKey,orderNameMap,error);
                    } catch (Exception ee) {
                        logger.info("autotransmit---error---ee---"+ee);
                        error.append(ee.getMessage());
                        throw new KDBizException(error.toString());
                    }
                }
            }
            // Errors that the utility appended without throwing are raised here as one exception
            // after all sections are processed.
            if(error.toString().length() > 0) {
                throw new KDBizException(error.toString());
            }
        }
        
    }

    /**
     * For each project returned by the service that also has successful orders, scans its rule
     * list; the first rule matching both this entity and the operation key runs, and break stops
     * the scan for that project.
     */
    private void autoTransmitOp(String entityNum, Map<Long, Set<Long>> projectOrderMap,
            Map<Long, List<Map<String, String>>> project, String operationKey, Map<Long, String> orderNameMap,
            StringBuilder error) {
        for (Map.Entry<Long, List<Map<String, String>>> entry : project.entrySet()) {
            Long projectid = entry.getKey();
            //实体对应的配置菜单 
            List<Map<String, String>> value = entry.getValue();
            //当前获取的提交里, 根据项目过滤单据  
            if (projectOrderMap.containsKey(projectid)) {
                Set<Long> submitMroOrder = projectOrderMap.get(projectid);//提交产生的单据
                String bcbill;
                String bcoperationobject;
                for (Map<String,String> subMap : value) {
                    bcbill = subMap.get("bcbill");
                    bcoperationobject = subMap.get("bcoperationobject");
                    // 规则：提交后自动审核
                    if ("bar_submit".equals(bcoperationobject) && entityNum.equals(bcbill)
                            && "submit".equals(operationKey)) {
                        Set<Long> auditMroOrder = new HashSet<>(submitMroOrder.size());
                        ParameterReader.getBillParameter(entityNum);

                            logger.info("MROOrderSubmitAutoTransmitOp---autoTransmitOp---exec audit data2");
                            // Audit is run against the operation's own entity name, while transmit
                            // below always targets pom_mroorder.
                            MroOrderAutoTransmitUtils.autoAuditMroOrderNoThread(submitMroOrder, orderNameMap,
                                    auditMroOrder, error, "audit", entityNum);
                            logger.info("MROOrderSubmitAutoTransmitOp---autoTransmitOp---exec audit data2" + error);

                        break;
                    }

                    // 规则：审核后自动下达
                    if ("bar_audit".equals(bcoperationobject) && entityNum.equals(bcbill)
                            && "audit".equals(operationKey)) {
                        // 维修下达过程中，部分流程需要中断
                        if (getOption().containsVariable("notransmit")) {
                            // A caller that sets the notransmit option variable skips the transmit
                            // rule, but the scan goes on to the rest of the rules.
                            continue;
                        }

                        // 维修下达订单过滤  
                        submitMroOrder = excludeTransmitOrder(submitMroOrder);
                        if (submitMroOrder.isEmpty()) {
                            continue;
                        }

                            logger.info("MROOrderSubmitAutoTransmitOp---autoTransmitOp---exec transmit data");
                            MroOrderAutoTransmitUtils.autoAuditMroOrderNoThread(submitMroOrder, orderNameMap, null,
                                    error, "transmit", KEY_ENTITY_MROORDER);
                            logger.info("MROOrderSubmitAutoTransmitOp---autoTransmitOp---exec transmit data" + error);

                        break;
                    }
                //项目对应的配置菜单结束    
                }
            //根据项目组合的工单结束
            }
        //根据项目结束
        }

    }

    /**
     * 维修下达订单过滤：移除规划状态已为下达的工单
     */
    private Set<Long> excludeTransmitOrder(Set<Long> transmitOrder) {
        // Matches orders in the set that have any tree row with plan status C; an order with
        // several such rows comes back more than once, which is harmless because remove is
        // repeated on the same id.
        QFilter filter = new QFilter("id", "in", transmitOrder);
        filter.and(new QFilter("treeentryentity.planstatus", "=", "C"));
        try (
        DataSet queryDataSet =
            QueryServiceHelper.queryDataSet(MROOrderSubmitAutoTransmitOp.class.getName(), KEY_ENTITY_MROORDER,
                "id" + "," + "treeentryentity.planstatus", filter.toArray(), null);) {
            for (Row row : queryDataSet) {
                Long transedID = row.getLong("id");
                transmitOrder.remove(transedID);
            }
        }

        // Returns the same set instance it was given, after the removals.
        return transmitOrder;
    }

}
