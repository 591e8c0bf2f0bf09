/*
 * Before a save or submit transaction runs with the formedit option set to true, this loads the
 * sfc_mromanuftech records linked to the orders being saved. It matches each record to an order
 * tree row through the record's mftentryseq reference, then copies the row's trade, planned hours
 * and a default process group onto the record's source-type E operation entries. updateMftFetch
 * compares one record against one row and may cancel the operation. Changed records are collected
 * and saved together in one call after every row has been checked, so a cancellation stops all of
 * them from being saved.
 */
package kd.mmc.pom.opplugin.mrocard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>Title:更新工艺操作并保存</p>
 *
 */
public class MRONRCUpdateManftechOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        // The option defaults to "false" when absent, and only the exact string "true" turns the
        // update on.
        String formedit = this.getOption().getVariableValue("formedit", "false");
        switch (operationKey) {
            case "save":
            case "submit":
                //保存、提交功能
                if("true".equals(formedit)){
                    // Order ids are collected into a set, so duplicates collapse and one query
                    // loads the records for every order in the batch.
                    Set<String> orderIds = Arrays.stream(e.getDataEntities()).map(x -> x.getString("id")).collect(Collectors.toSet());
                    DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_mromanuftech",
                            "org,billno,manufactureorderid,mftentryseq,actualhours,oprentryentity.oprno,oprentryentity.oprparent,oprentryentity.oprprocessgroup,oprentryentity.oprprofessiona,oprentryentity.oprworkhours,oprentryentity.oprsourcetype",
                            new QFilter[]{new QFilter("manufactureorderid", "in", orderIds)});

                    if(manftechs.length > 0){
                        List<DynamicObject> updateList = new ArrayList<>(10);
                        for (int i = 0; i < e.getDataEntities().length; i++) {
                            DynamicObject orderObj = e.getDataEntities()[i];
                            DynamicObjectCollection orderEntrysCol = orderObj.getDynamicObjectCollection("treeentryentity");
                            //循环单据行
                            for(DynamicObject orderEntryObj : orderEntrysCol){
                                // Every row is compared with every loaded record, so the work
                                // grows with rows times records.
                                for(DynamicObject manftech : manftechs){
                                    //获取工艺信息进行校验
                                    Object pkValue = manftech != null && manftech.getDynamicObject("mftentryseq") != null
                                            ? manftech.getDynamicObject("mftentryseq").getPkValue() : null;

                                    if(manftech != null && orderEntryObj != null && Objects.equals(orderEntryObj.getPkValue(),pkValue)){
                                        //更新工艺并统一保存
                                        Boolean flag = updateMftFetch(orderEntryObj, manftech,e);
                                        // updateMftFetch sets e.cancel when a trade would be
                                        // cleared. Returning here skips the final save, so records
                                        // already changed in this call are not persisted.
                                        if(e.cancel){
                                            return;
                                        }
                                        if(flag){
                                            updateList.add(manftech);
                                        }
                                    }
                                }
                            }
                        }

                        // Records are saved only when at least one was changed, and all of them
                        // are saved in a single call.
                        if(CollectionUtils.isNotEmpty(updateList)){
                            SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
                        }
                      }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 更新工艺
     * @param orderEntry 检修工单行
     * @param manftech 检修工序
     * @param e 操作参数
     * @return 工艺是否有变更
     */
    private Boolean updateMftFetch(DynamicObject orderEntry, DynamicObject manftech,BeforeOperationArgs e){
        Boolean flag = Boolean.FALSE;
        // mro检修工单 检修子项-检修行-专业|计划工时
        DynamicObject maintrade = orderEntry.getDynamicObject("maintrade");
        BigDecimal planhours = orderEntry.getBigDecimal("planhours");
        // 检修工序 实际工时
        BigDecimal actualhours = manftech.getBigDecimal("actualhours");
        //循环当前检修工序-检修工序项，判断检修工单-检修行专业是否相等，不等则将其更新
        DynamicObjectCollection oprentryentity = manftech.getDynamicObjectCollection("oprentryentity");
        // Only entries whose oprsourcetype is E are touched. A record with no such entries returns
        // false and is not saved.
        for (DynamicObject oprentry : oprentryentity) {
            //只处理来源类型为E的检修工序项
            if("E".equals(oprentry.getString("oprsourcetype"))){
                DynamicObject oprprofessiona = oprentry.getDynamicObject("oprprofessiona");
                DynamicObject oprprocessgroup = oprentry.getDynamicObject("oprprocessgroup");
                // The trade is copied when the row has one and the entry's differs or is empty.
                // For example, row trade pk 101 against entry pk 202 sets the entry to 101.
                if((maintrade != null && oprprofessiona != null && !maintrade.getPkValue().equals(oprprofessiona.getPkValue())) || (maintrade != null && oprprofessiona == null)){
                    oprentry.set("oprprofessiona", maintrade);
                    flag = Boolean.TRUE;
                }else if(maintrade == null && oprprofessiona != null){
                    e.setCancel(Boolean.TRUE);
                    e.setCancelMessage(String.format(ResManager.loadKDString("检修工序计划%1$s行业必录，不允许清空。", "MRONRCUpdateManftechOp_0", "mmc-pom-opplugin", new Object[0]), manftech.getString("billno")));
                    return Boolean.FALSE;
                }

                //计划工时不相等时更新实际工时、工序工时
                if(planhours.compareTo(actualhours) != 0){
                    manftech.set("actualhours", planhours);
                    oprentry.set("oprworkhours", planhours);
                    flag = Boolean.TRUE;
                }

                // An empty process group is filled with the one MRONRCUtils.getSysProgroup returns
                // for this record.
                if(oprprocessgroup == null){
                    //获取系统工序组
                    DynamicObject progroup = MRONRCUtils.getSysProgroup(manftech);
                    oprentry.set("oprprocessgroup",progroup);
                    flag = Boolean.TRUE;
                }
            }
        }

        // The result is true if any E entry changed the trade, the hours or the process group.
        return flag;
    }
}
