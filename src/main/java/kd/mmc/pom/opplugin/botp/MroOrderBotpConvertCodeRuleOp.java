/*
 * Reassigns bill numbers on maintenance work orders produced by a BOTP conversion, using the
 * coding rule tied to each order's transaction type. Orders are grouped by the project and source
 * bill number of their first treeentryentity row plus the rule, and each group asks
 * MROOrderCodeRuleHelper for as many numbers as it has orders. Numbers are then handed out in the
 * order the orders joined the group. Orders with no transaction type or no rule keep the number
 * the conversion gave them.
 */
package kd.mmc.pom.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.mmc.pom.business.coderule.mro.MROOrderCodeRuleHelper;

/**
 * botp单据转换后用插件处理检修作业订单编码规则
 */
public class MroOrderBotpConvertCodeRuleOp extends AbstractConvertPlugIn {
	
	/**
	 * These three constants are the keys of the per-group info map that is filled in the first
	 * loop and read back in the second.
	 */
	private static final String STR_PROJECT = "project";
	
	private static final String STR_SOURCEBILLNUMBER = "sourceBillNumber";
	
	private static final String STR_CODERULE = "codeRule";
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		// 目标实体编码
        String targetEntityNumber = this.getTgtMainType().getName();
        // 获取目标实体数据
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        
        // 对作业订单按照项目、来源单号、编码规则进行分组，key为分组key，value为该组的单据
        Map<String, List<ExtendedDataEntity>> codeMap = new HashMap<>(16);
        // 用于存放每组数据的信息，key为分组key，value为编码所需数据
        Map<String, Map<String,Object>> codeObjectMap = new HashMap<>(16);
        // 遍历需要调用编码规则的目标单据数据
        for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
        	//目标单据头
        	DynamicObject mroOrder = extendedDataEntity.getDataEntity();
        	DynamicObject transtype = this.getTransactionType(mroOrder);
        	if (transtype != null){
        		// 根据交易类型获取编码规则
        		DynamicObject codeRule = MROOrderCodeRuleHelper.getTransactionTypeCodeMode(transtype.getLong("id"));
        		if (codeRule!=null) {
        			// 项目
        			DynamicObject project = this.getProject(mroOrder);
        			// 来源单号
        			String sourceBillNumber = this.getSourceBillNumber(mroOrder);
        			// 获取key值
            		String keyString = this.getKeyString(project, sourceBillNumber, codeRule);
            		// A new key starts a new list; putting the list back on every order keeps the
            		// map entry pointing at the same list.
            		List<ExtendedDataEntity> rowIndexList = codeMap.get(keyString);
            		if (rowIndexList == null) {
            			rowIndexList = new ArrayList<>(16);
            		}
            		rowIndexList.add(extendedDataEntity);
            		// 转换后的keyString&单据每行数据map
            		codeMap.put(keyString,rowIndexList);
            		
            		Map<String, Object> codeObject = codeObjectMap.get(keyString);
            		// 转换后的keyString&单据每行编码所需数据
            		if (codeObject == null) {
            			// Group info is stored from the first order with a key; later orders with
            			// that key share its project id, source number and rule id.
            			codeObject = new HashMap<>(16);
            			//项目
            			codeObject.put(MroOrderBotpConvertCodeRuleOp.STR_PROJECT, project);
            			//来源单号
            			codeObject.put(MroOrderBotpConvertCodeRuleOp.STR_SOURCEBILLNUMBER, sourceBillNumber);
            			//编码规则
            			codeObject.put(MroOrderBotpConvertCodeRuleOp.STR_CODERULE, codeRule);
            			
            			codeObjectMap.put(keyString, codeObject);
            		}
        		}
        	}
        }
        // 根据分组调用编码规则
        for (Map.Entry<String, List<ExtendedDataEntity>> codeEntrys : codeMap.entrySet()){
        	// key 字符串
        	String keyString = codeEntrys.getKey();
        	// 值，分组内的单据
        	List<ExtendedDataEntity> rowIndexList = codeEntrys.getValue();
        	// 数据不存在的情况
        	if(rowIndexList.isEmpty()){
        		continue;
        	}
        	// 获取编码需要的信息
        	Map<String, Object> codeObject = codeObjectMap.get(keyString);
        	DynamicObject project = codeObject.get(MroOrderBotpConvertCodeRuleOp.STR_PROJECT) == null ? null : (DynamicObject)codeObject.get(MroOrderBotpConvertCodeRuleOp.STR_PROJECT);
        	DynamicObject codeRule = codeObject.get(MroOrderBotpConvertCodeRuleOp.STR_CODERULE) == null ? null : (DynamicObject)codeObject.get(MroOrderBotpConvertCodeRuleOp.STR_CODERULE);
        	String sourceBillNumber = codeObject.get(MroOrderBotpConvertCodeRuleOp.STR_SOURCEBILLNUMBER) == null ? null : (String)codeObject.get(MroOrderBotpConvertCodeRuleOp.STR_SOURCEBILLNUMBER);
        	// 执行编码规则
        	List<String> codeList = MROOrderCodeRuleHelper.genCodeRuleNumbers(codeRule, project, sourceBillNumber, rowIndexList.size());
        	// 生成的编码个数
        	int codeSize = codeList.size();
        	// 未生成编码的情况
        	if(codeSize <= 0){
        		continue;
        	}
        	// 遍历后覆盖目标实体单号及编码号生成方式
        	for (int i = 0; i < rowIndexList.size(); i++) {
        		ExtendedDataEntity extendedDataEntity = rowIndexList.get(i);
        		DynamicObject mroOrder = extendedDataEntity.getDataEntity();
        		// Numbers pair with orders by list position: the first number goes to the first
        		// order in the group, and with 2 numbers for 3 orders the third keeps its number.
        		if(codeSize >= (i+1)) {
        			//单据行数超过生成的编码个数时，多余行不更新编码
        			//更新单号
        			mroOrder.set("billno",codeList.get(i));
        			// numberautogen is set to true only on orders whose billno was replaced; the
        			// others keep their flag.
        			mroOrder.set("numberautogen", Boolean.TRUE);
        		}
        	}
        }
	}
	
	private String getKeyString(DynamicObject project,String sourceBillNumber,DynamicObject codeRule) {
		
		// Null parts become empty strings: project 101, source number S1 and rule 7 give 101_S1_7,
		// and no project gives _S1_7.
		return (project == null ? "" : project.getPkValue()) + "_" + 
				(sourceBillNumber == null ?"" :sourceBillNumber) +"_" + 
				(codeRule ==null ? "" : codeRule.getPkValue());
	}
	/**
	 * 获取交易类型
	 * @param mroorder 检修订单
	 * @return DynamicObject
	 */
	private DynamicObject getTransactionType(DynamicObject mroorder){
		return mroorder.getDynamicObject("transactiontype");
	}
	/**
	 * 获取「行项目主体」-「项目」值第一组数据
	 * @param order 检修订单
	 * @return DynamicObject 项目
	 */
	private DynamicObject getProject(DynamicObject order){
		DynamicObjectCollection orderEntryEntitys = order.getDynamicObjectCollection("treeentryentity");
		if(orderEntryEntitys!=null && !orderEntryEntitys.isEmpty()){
			// Only the first treeentryentity row is read, so an order with no rows groups under an
			// empty project part.
			return orderEntryEntitys.get(0).getDynamicObject("project");
		}
		return null;
	}
	/**
	 * 获取 「行项目主体」-「来源单号」值 第一组数据
	 * @param order 检修订单
	 * @return String 来源单号
	 */
	private String getSourceBillNumber(DynamicObject order){
		DynamicObjectCollection orderEntryEntitys = order.getDynamicObjectCollection("treeentryentity");
		if(orderEntryEntitys!=null && !orderEntryEntitys.isEmpty()){
			// Like getProject, only the first row counts; an order with no rows yields null, which
			// the key treats as an empty string.
			return orderEntryEntitys.get(0).getString("sourcebillnumber");
		}
		return null;
	}
}
