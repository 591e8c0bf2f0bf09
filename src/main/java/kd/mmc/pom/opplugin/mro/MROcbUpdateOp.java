/*
 * Pushes circuit breaker entry changes to a remote card service and then resets the entry rows.
 * beginOperationTransaction collects every entry row whose srctype is A, across all selected
 * bills. Each such row becomes a map of linked work cards, linked orders, and the breaker panel,
 * location and name. The whole list goes to CardCircuitBreakerService.oprEntry of the bd/mpdm
 * application in a single call, and a failed OperationResult raises KDBizException.
 * endOperationTransaction then sets every row back to srctype B with ismodify false and saves each
 * bill.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 断路器信息更新操作
 */
public class MROcbUpdateOp extends AbstractOperationServicePlugIn {
    /**
     * 操作前准备属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 工卡
        e.getFieldKeys().add("workcard");
        // 维修类型
        e.getFieldKeys().add("mratype");
        // 断路器面板
        e.getFieldKeys().add("entryentity.cbpanel");
        // 位置
        e.getFieldKeys().add("entryentity.cblocation");
        // 断路器名称
        e.getFieldKeys().add("entryentity.cbname");
        // 更新类型
        e.getFieldKeys().add("entryentity.srctype");
        // 是否修改
        e.getFieldKeys().add("entryentity.ismodify");
        //关联工卡
        e.getFieldKeys().add("entryentity.mulworkcard");
        // 关联工单
        e.getFieldKeys().add("entryentity.mulmrocb");
        super.onPreparePropertys(e);
    }


    /**
     * 准备接口数据并调用断路器服务
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Map<String, Object>> cbInfo = new ArrayList<>(8);
        boolean isToCB = false;
        for (DynamicObject head : e.getDataEntities()) {
            DynamicObjectCollection entry = head.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entry) {
                String srctype = row.getString("srctype");
                // Only rows marked A are sent; the other rows are left out of the call but are
                // still reset in endOperationTransaction.
                if (StringUtils.equals("A", srctype)) {
                    Map<String, Object> cbMap = new HashMap<>(8);
                    //选择工卡
                    DynamicObjectCollection mulworkcard = row.getDynamicObjectCollection("mulworkcard");
                    //keys：工卡id；values：工卡物料分类id；
                    Map<Long, Long> cardIds = new HashMap<>(16);
                    // Maps each card id to its material type id. A card without a material type
                    // maps to 0, and a card listed twice keeps a single entry.
                    for (DynamicObject mulwc : mulworkcard) {
                        //工卡
                        DynamicObject fbasedataid = mulwc.getDynamicObject("fbasedataid");
                        long cardid = (long) fbasedataid.getPkValue();
                        DynamicObject materialtype = fbasedataid.getDynamicObject("materialtype");
                        long materialtypeid = 0;
                        if (null != materialtype) {
                            materialtypeid = (long) materialtype.getPkValue();
                        }
                        cardIds.put(cardid, materialtypeid);
                    }

                    //选择工单
                    DynamicObjectCollection mulmrocbs = row.getDynamicObjectCollection("mulmrocb");
                    // A set, so an order linked twice is sent once.
                    Set<Long> mrocbIdSet = new HashSet<>(16);
                    for (DynamicObject mulmrocb : mulmrocbs) {
                        //相关工单
                        DynamicObject fbasedataid = mulmrocb.getDynamicObject("fbasedataid");
                        long cbid = (long) fbasedataid.getPkValue();
                        mrocbIdSet.add(cbid);
                    }
                    // Set once any row qualifies, so the service is called only when at least one
                    // row was collected.
                    isToCB = true;
                    cbMap.put("workcard", cardIds);
                    cbMap.put("cbid", mrocbIdSet);
                    cbMap.put("cbpanel", row.getString("cbpanel"));
                    cbMap.put("cblocation", row.getString("cblocation"));
                    cbMap.put("cbname", row.getString("cbname"));
                    cbMap.put("srctype", srctype);
                    // ismodify is sent as its string form rather than as the stored value.
                    cbMap.put("ismodify", row.get("ismodify").toString());
                    cbInfo.add(cbMap);
                }
            }
        }
        if (isToCB) {
            // 调用工卡断路器服务
            Object invokeBizService = DispatchServiceHelper.invokeBizService("bd", "mpdm", "CardCircuitBreakerService", "oprEntry", new Object[]{cbInfo});
            // Only an OperationResult return is checked, and any other return value is ignored. A
            // failure throws with the service's own message, which ends the operation.
            if ((invokeBizService instanceof OperationResult)) {
                OperationResult result = (OperationResult) invokeBizService;
                if (!result.isSuccess()) {
                    throw new KDBizException(result.getMessage());
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        for (DynamicObject head : e.getDataEntities()) {
            DynamicObjectCollection entry = head.getDynamicObjectCollection("entryentity");
            // Each row goes back to srctype B and ismodify false, which keeps it out of the next
            // call until it is marked A again; SaveServiceHelper.update then writes each bill
            // separately.
            for (DynamicObject row : entry) {
                // 恢复源操作类型
                row.set("srctype", "B");
                // 恢复是否可修改
                row.set("ismodify", false);
            }
            // 更新单据
            SaveServiceHelper.update(head);
        }
    }

}
