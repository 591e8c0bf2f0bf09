/*
 * Fills derived fields on maintenance orders before the operation transaction. Each order's
 * transaction type is loaded in one cached lookup, and its mroordertype code is mapped through a
 * fixed table to an fmm_mroordertype record set as mroordertypeid. Project customer and devices
 * are copied into the tree rows. setStageTxt then fills each row's stagetxt from its work stage
 * and reads mroordertypeid, so it must run after the types are set. onPreparePropertys loads the
 * header and row fields these steps read and write.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 维修工单类型
 */
public class MROOrderTypeSetOp extends AbstractOperationServicePlugIn {

    /**
     * Maps the type code found on the transaction type to a fixed record id; it is filled only in
     * the static block and shared by every instance.
     */
    private static Map<String, Long> mroorderTypeMap = new HashMap<String, Long>(16);
    static {
        mroorderTypeMap.put("BASICJOB_S", 1549847396006014976L);
        mroorderTypeMap.put("NRCJOB_S", 1549847746037460992L);
        mroorderTypeMap.put("DUMMYJOB_S", 1549849217080537088L);
        mroorderTypeMap.put("INNERJOB_S", 1549848412084547584L);
        mroorderTypeMap.put("PANELJOB_S", 1549848656880906240L);
        mroorderTypeMap.put("SUBJOB_S", 1549848051215020032L);
        mroorderTypeMap.put("SPECJOB_S", 1549849460861874176L);
        mroorderTypeMap.put("OTHERJOB_S", 1549849979831496704L);
        mroorderTypeMap.put("OVERHEADJOB_S", 1568897944227163136L);
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 实体
        e.getFieldKeys().add("entitytype");
        // 维修工单类型
        e.getFieldKeys().add("mroordertypeid");
        // 单据类型
        e.getFieldKeys().add("transactiontype");
        // 维修工单行项目
        e.getFieldKeys().add("treeentryentity");
        // 项目
        e.getFieldKeys().add("project");
        // 工作卡
        e.getFieldKeys().add("workcard");
        // 上游单据实体
        e.getFieldKeys().add("srcbillentity");
        // 客户
        e.getFieldKeys().add("customer");
        // 设备清单
        e.getFieldKeys().add("materielmtc");
        // 日常费用类型
        e.getFieldKeys().add("dailyexptype");
        // 工序
        e.getFieldKeys().add("workstage");
        // 工序文本
        e.getFieldKeys().add("stagetxt");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Distinct transaction type keys are collected so that a single cached lookup covers all
        // orders.
        Set<Object> transactiontypeSet = new HashSet<>(dataEntities.length);
        Map<Object, DynamicObject> transactiontypeMap = new HashMap<Object, DynamicObject>(16);
        DynamicObject transactiontype;
        for (DynamicObject data : dataEntities) {
            transactiontype = (DynamicObject)data.get("transactiontype");
            if (transactiontype != null) {
                transactiontypeSet.add(transactiontype.getPkValue());
            }
        }

        if (!transactiontypeSet.isEmpty()) {
            QFilter filter = new QFilter("id", "in", transactiontypeSet);
            // With no transaction types the map stays empty, so no order gets a type or row values
            // in the loop below.
            transactiontypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transactiontypeSet);
        }
        for (DynamicObject data : dataEntities) {
            transactiontype = (DynamicObject)data.get("transactiontype");
            if (transactiontype != null) {
                Object pkValue = transactiontype.getPkValue();
                // An order whose transaction type is absent from the loaded map is left unchanged
                // by this loop.
                if (transactiontypeMap.containsKey(pkValue)) {
                    transactiontype = transactiontypeMap.get(pkValue);
                    String mroordertype = transactiontype.getString("mroordertype");
                    
                    // A code missing from the table gives a null id, so getOrderType returns null
                    // and mroordertypeid is set to null.
                    data.set("mroordertypeid", getOrderType(mroorderTypeMap.get(mroordertype)));
                    
                    //获取到项目中的客户  设备清单 带入行节点中 
                    DynamicObjectCollection entryData = data.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject row: entryData) {
                        DynamicObject project = row.getDynamicObject("project");
                        // Customer and devices overwrite a row only when the project holds a
                        // value; a null keeps what the row already had.
                        if (project != null) {
                            DynamicObject projectCustomer  = project.getDynamicObject("customer");
                            if (projectCustomer != null) {
                                row.set("customer", projectCustomer);
                            }
                            
                            DynamicObject projectDevices  = project.getDynamicObject("devices");
                            if (projectDevices != null) {
                                row.set("materielmtc", projectDevices);
                            }
                        }
                    }
                }
            }
        }
        
        // Runs after mroordertypeid has been set above, since stage text depends on the order
        // type.
        setStageTxt(e);
    }
    
    /**
     * Returns null without any lookup when the id is null or not positive; otherwise it loads the
     * record from the cache with only its id field.
     */
    private DynamicObject getOrderType(Long id) {
        DynamicObject mrordertype = null;
        QFilter fil;
        if (id != null && id > 0) {
            fil = new QFilter("id", "=", id);
            mrordertype = BusinessDataServiceHelper.loadSingleFromCache("fmm_mroordertype", "id", new QFilter[] {fil});
        }
        return mrordertype;
    }
    
    /**
     * Collects the stage ids of all rows and loads them once from mpdm_workcategories with number
     * and alias. For each order that has a type, each row with a stage gets as stagetxt the zh_CN
     * alias when the type id equals the one mapped to NRCJOB_S, or the stage number otherwise.
     * Orders without a type are skipped.
     */
    private void setStageTxt(BeginOperationTransactionArgs e) {
        Set<Long> stageIDs = new HashSet<Long>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject stageDy;
        DynamicObject type;
        DynamicObjectCollection treeentryentity;
        for (DynamicObject bill: dataEntities) {
            treeentryentity = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject row: treeentryentity) {
                stageDy = row.getDynamicObject("workstage");
                if (stageDy != null) {
                    stageIDs.add(stageDy.getLong("id"));
                }
            }
        }
        
        QFilter filter = new QFilter("id", "in", stageIDs);
        Map<Object, DynamicObject> beforeMap = BusinessDataServiceHelper.loadFromCache("mpdm_workcategories", "id,number,alias", filter.toArray());
        
        for (DynamicObject bill: dataEntities) {
            type = bill.getDynamicObject("mroordertypeid");
            if (type != null) {
                Long typeid = type.getLong("id");
                treeentryentity = bill.getDynamicObjectCollection("treeentryentity");
                
                for (DynamicObject row: treeentryentity) {
                    stageDy = row.getDynamicObject("workstage");
                    if(stageDy == null) {
                        continue;
                    }
                    // The row's stage is swapped for the cached record, which carries the number
                    // and alias fields loaded above.
                    stageDy = beforeMap.get(stageDy.getPkValue());
                    if (typeid.equals(1549847746037460992L)) {
                        row.set("stagetxt", stageDy.getLocaleString("alias").getLocaleValue_zh_CN());
                    } else {
                        row.set("stagetxt", stageDy.get("number"));
                    }
                }
            }
        }
        
    }
}
