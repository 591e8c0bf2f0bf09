/*
 * For the multi-row release, save, submit, release, reserve-by-plan, cancel-reservation and hold
 * operations, checks each bill's treeentryentity rows against project state control rules and adds
 * an error to the bill when a rule forbids the current operation. A first pass collects the
 * project ids of all bills. A single call to the bd/mpdm StateService then fetches the rules for
 * those projects. A second pass looks up each row's project in the returned "data" map and
 * compares every rule with the operation key and the entity key.
 */
package kd.mmc.pom.opplugin.mro;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 检修单据 验证插件
 */
public class MroOrderMulTransmitVal extends AbstractValidator {

    /**
     * Used only to log the three fields of each rule that is examined.
     */
    private static final Log logger = LogFactory.getLog(MroOrderMulTransmitVal.class);

    @Override
    public void validate() {

        // operate is compared with opSet and with each rule's bcoperationobject, entityKey with
        // bcbill, and operationName is only placed in the error message.
        String operate = this.getOperateKey();
        String operationName = this.getOperationName();
        String entityKey = this.getEntityKey();

        //multransmit:多行下达
        //save:保存
        //submit:提交
        //transmit:下达
        //keep:按计划预留
        //cancel:取消预留
        //hold:暂挂
        Set<String> opSet = Sets.newHashSet("multransmit","save","submit","transmit","keep","cancel","hold");

        //参数初始化
        Set<Long> projectIdSet = new HashSet<>(16);
        // Operations outside opSet skip both passes, so no error can be added for them.
        if(opSet.contains(operate)){

            // The first pass only gathers project ids. The set removes duplicates when several
            // rows or bills point to the same project, so each id is sent to the service once.
            for (int i = 0; i < this.dataEntities.length; i++) {

                DynamicObject row = this.dataEntities[i].getDataEntity();
                DynamicObjectCollection treeentryentityCollection = row.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entity:treeentryentityCollection) {

                    //获取车间项目
                    DynamicObject project = entity.getDynamicObject("project");
                    if(project != null) {
                        // The cast expects the project primary key to be a Long; any other key
                        // type throws ClassCastException here.
                        Long pkvalue = (Long) project.getPkValue();
                        projectIdSet.add(pkvalue);
                    }

                }
            }
            //结果集
            Map<Long,List<Map<String,String>>> resultProject = new HashMap<>(16);
            // When no row has a project, the service is not called and resultProject stays empty,
            // so the second pass adds no errors.
            if(!projectIdSet.isEmpty()) {

                //执行服务
                Object invokeBizService = DispatchServiceHelper.invokeBizService("bd", "mpdm", "StateService", "getStateControlRules", new Object[]{"pmpd_project", projectIdSet});
                //返回结果map
                Map<String, Map<Long,List<Map<String,String>>>> projectMap = (Map<String, Map<Long,List<Map<String,String>>>>) invokeBizService;
                // Only the "data" entry of the returned map is used. If it is absent,
                // resultProject stays empty. The cast is unchecked, so a result of another shape
                // fails only when its entries are read.
                for (Map.Entry<String, Map<Long,List<Map<String,String>>>> sMap : projectMap.entrySet()) {
                    //获取数据
                    String key = sMap.getKey();
                    if("data".equals(key)){
                        resultProject = sMap.getValue();
                        break;
                    }
                }
            }

            //获取单据名称
            String projectName = QueryNameByEntityUtils.queryName("project", "pom_mroorder");
            //获取主数据名称
            String prjstateName = QueryNameByEntityUtils.queryName("prjstate","pmpd_project");
            // The second pass repeats the same walk over bills and rows, now with the rules
            // available for each project.
            for (int i = 0; i < this.dataEntities.length; i++) {

                DynamicObject row = this.dataEntities[i].getDataEntity();
                DynamicObjectCollection treeentryentityCollection = row.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entity:treeentryentityCollection) {
                    //获取车间项目
                    DynamicObject project = entity.getDynamicObject("project");
                    if(project != null) {
                        //获取车间阶段
                        DynamicObject prjstate = project.getDynamicObject("prjstate");
                        // The id read here is the lookup key into resultProject and must match the
                        // primary key gathered in the first pass.
                        Long projectId = project.getLong("id");

                        // Projects for which the service returned no rules are not checked.
                        if(resultProject.containsKey(projectId)){

                            List<Map<String, String>> listentry = resultProject.get(projectId);
                            // Rules are read in list order. A break after the first matching rule
                            // limits each row to one message, but other rows of the same bill can
                            // each add their own.
                            for (Map<String, String> stringMap:listentry) {

                                String bcbill = stringMap.get("bcbill");
                                String bcoperationobject = stringMap.get("bcoperationobject");
                                String bcmethod = stringMap.get("bcmethod");

                                logger.info("MroOrderMulTransmitVal---bcbill----"+bcbill);
                                logger.info("MroOrderMulTransmitVal---bcoperationobject----"+bcoperationobject);
                                logger.info("MroOrderMulTransmitVal---bcmethod----"+bcmethod);

                                // A rule with a blank bcmethod can never block an operation.
                                if(StringUtils.isNotBlank(bcmethod)){

                                    // bcmethod holds a JSON object read as a string map; for
                                    // example {"opkey":"validation"} yields opkey "validation".
                                    // Malformed JSON makes the parser throw.
                                    Map<String, String> paramMap = JSONObject.parseObject(bcmethod, new TypeReference<Map<String, String>>(){},new Feature[0]);
                                    // An empty JSON object carries no opkey, so the rule is
                                    // skipped.
                                    if(!paramMap.isEmpty()) {

                                        String opkey = paramMap.get("opkey");
                                        //多行下达
                                        if("validation".equalsIgnoreCase(opkey) && "multransmit".equals(bcoperationobject) && entityKey.equals(bcbill) && "multransmit".equals(operate)){
                                            // Message arguments in order: bill number, caption of
                                            // the project field on pom_mroorder, project name,
                                            // caption of the prjstate field on pmpd_project, the
                                            // project's current state name, and the operation
                                            // name.
                                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：“%2$s”%3$s的%4$s为%5$s，不允许%6$s。", "MroOrderMulTransmitVal_0", "mmc-pom-opplugin", new Object[0]), row.get("billno"), projectName, project.getString("name"),prjstateName,prjstate.getString("name"), operationName));
                                            // The break leaves only the rule loop for this row.
                                            // The row loop continues, so later rows of the same
                                            // bill are still checked.
                                            break;
                                        }else if("validation".equalsIgnoreCase(opkey) && "bar_submit".equals(bcoperationobject) && entityKey.equals(bcbill) && "submit".equals(operate)){
                                            //提交
                                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：“%2$s”%3$s的%4$s为%5$s，不允许%6$s。", "MroOrderMulTransmitVal_0", "mmc-pom-opplugin", new Object[0]), row.get("billno"), projectName, project.getString("name"),prjstateName,prjstate.getString("name"), operationName));
                                            break;
                                        }else if("validation".equalsIgnoreCase(opkey) && "bar_save".equals(bcoperationobject) && entityKey.equals(bcbill) && "save".equals(operate)){
                                            //保存
                                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：“%2$s”%3$s的%4$s为%5$s，不允许%6$s。", "MroOrderMulTransmitVal_0", "mmc-pom-opplugin", new Object[0]), row.get("billno"), projectName, project.getString("name"),prjstateName,prjstate.getString("name"), operationName));
                                            break;
                                        }else if("validation".equalsIgnoreCase(opkey) && "keep".equals(bcoperationobject) && entityKey.equals(bcbill) && "keep".equals(operate) ){
                                            //按计划预留
                                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：“%2$s”%3$s的%4$s为%5$s，不允许%6$s。", "MroOrderMulTransmitVal_0", "mmc-pom-opplugin", new Object[0]), row.get("billno"), projectName, project.getString("name"),prjstateName,prjstate.getString("name"), operationName));
                                            break;
                                        }else if("validation".equalsIgnoreCase(opkey) && "transmit".equals(bcoperationobject) && entityKey.equals(bcbill) && "transmit".equals(operate)){
                                            //下达
                                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：“%2$s”%3$s的%4$s为%5$s，不允许%6$s。", "MroOrderMulTransmitVal_0", "mmc-pom-opplugin", new Object[0]), row.get("billno"), projectName, project.getString("name"),prjstateName,prjstate.getString("name"), operationName));
                                            break;
                                        }else if("validation".equalsIgnoreCase(opkey) && "cancel".equals(bcoperationobject) && entityKey.equals(bcbill) && "cancel".equals(operate)){
                                            //取消预留
                                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：“%2$s”%3$s的%4$s为%5$s，不允许%6$s。", "MroOrderMulTransmitVal_0", "mmc-pom-opplugin", new Object[0]), row.get("billno"), projectName, project.getString("name"),prjstateName,prjstate.getString("name"), operationName));
                                            break;
                                        }else if("validation".equalsIgnoreCase(opkey) && "hold".equals(bcoperationobject) && entityKey.equals(bcbill) && "hold".equals(operate)){
                                            //暂挂
                                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("%1$s：“%2$s”%3$s的%4$s为%5$s，不允许%6$s。", "MroOrderMulTransmitVal_0", "mmc-pom-opplugin", new Object[0]), row.get("billno"), projectName, project.getString("name"),prjstateName,prjstate.getString("name"), operationName));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }


}
