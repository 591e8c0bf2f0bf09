/*
 * When the operation transaction ends, hands each bill's assigned orderbillno back to its code
 * rule, then clears orderbillno, sets isshowlist to false and saves. Recycling has to come before
 * the clearing loop because it reads orderbillno from the bills. recycleCodeRuleNumbers groups
 * bills by a key built from transaction type and project, and makes one recycle call per key.
 */
package kd.mmc.pom.opplugin.mrocard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.coderule.mro.MROOrderCodeRuleHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;

public class MRONRCUnauditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("orderbillno");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("isshowlist");
		e.getFieldKeys().add("transactiontype");
		e.getFieldKeys().add("treeentryentity.project");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Must run before orderbillno is set to null below, otherwise the numbers to recycle are
		// gone.
		recycleCodeRuleNumbers(dataEntities);
		for (DynamicObject order : dataEntities) {
			order.set("isshowlist", false);
			order.set("orderbillno", null);
		}
		SaveServiceHelper.save(dataEntities);
	}
	/**
	 * 回收单据已分配的编码
	 * @param datas
	 */
	public void recycleCodeRuleNumbers(DynamicObject[] datas) {
		// Maps each key to a small map holding "coderule" and "codeSet", the numbers to give back
		// for that key.
		Map<Object, Map<String, Object>> delCodeMap = new HashMap<Object, Map<String, Object>>(datas.length);
		for(DynamicObject data : datas){
			DynamicObject transactiontype = data.getDynamicObject("transactiontype");
			DynamicObject project = MRONRCUtils.getProject(data);
        	DynamicObject codeRule = getCodeRule(transactiontype);
        	// Bills with the same transaction type and project produce the same key and so share
        	// one entry. The source bill number part is always empty.
        	String projectKeys = MROOrderCodeRuleHelper.genProjectKeys(transactiontype, project, "");
        	Map<String, Object> delmap = delCodeMap.get(projectKeys);
            if (delmap == null) {
            	delmap = new HashMap<String, Object>(datas.length);
            }
            // The set is created the first time a key appears and reused afterwards. Two bills
            // with the same number add it only once.
            Set<String> codeSet = delmap.get("codeSet") == null? new HashSet<String>(datas.length): (HashSet<String>)delmap.get("codeSet");
            String orderbillno = data.getString("orderbillno");
            codeSet.add(orderbillno);
            // The stored rule is the one from the last bill seen with this key.
            delmap.put("coderule", codeRule);
            delmap.put("codeSet", codeSet);

            delCodeMap.put(projectKeys, delmap);
		}
		if (!delCodeMap.isEmpty()) {
        	for (Map.Entry<Object, Map<String, Object>> entrys: delCodeMap.entrySet()) {
        		Map<String,Object> saveMap = entrys.getValue();
        		DynamicObject codeRule = (DynamicObject)saveMap.get("coderule");
    			Set<String> codeSet = (HashSet<String>)saveMap.get("codeSet");
    			// One recycle call per key passes that key's rule, the key as a String and all of
    			// its collected numbers.
    			MROOrderCodeRuleHelper.recycleCodeRuleNumbers(codeRule, (String)entrys.getKey(), codeSet);
    		}
        	
        }
	}
	/**
     * 根据业务事务类型获取对应检修编码规则
     * @param transactionType 
     * @return
     */
    private DynamicObject getCodeRule(DynamicObject transactionType) {
    	// A null transaction type returns null, and that null rule is then stored for the bill's
    	// group.
    	if (transactionType == null) return null;
    	DynamicObject codeModeObj = MROOrderCodeRuleHelper.getTransactionTypeCodeMode(transactionType.getLong("id"));
    	return codeModeObj;
    }
	
}
