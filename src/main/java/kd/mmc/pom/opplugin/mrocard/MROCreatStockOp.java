/*
 * Works out and applies stock records for a batch of maintenance bills, then gives each bill a
 * generated number and saves it. Before the transaction, all bills go to
 * CreateStockUtils.getStocks in "save" mode for "pom_mrostock". The records to create, records to
 * update and entry ids to delete are buffered in three instance collections. Inside the
 * transaction, OrderOpUtils.handleStock applies those buffers, every bill is flagged isshowlist,
 * numbers are drawn from a code rule per group of bills, and the bills are saved. The buffers are
 * filled in beforeExecuteOperationTransaction and read in beginOperationTransaction, so the
 * platform must call these two in that order.
 */
package kd.mmc.pom.opplugin.mrocard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.coderule.mro.MROOrderCodeRuleHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;

public class MROCreatStockOp extends AbstractOperationServicePlugIn {
	
	/**
	 * Shared logger, passed to handleStock and used to report a count mismatch when numbers are
	 * assigned.
	 */
	private static final Log logger = LogFactory.getLog(MROCreatStockOp.class);

	/**
	 * Stock records to create, taken from getSaveStocks and handed to handleStock.
	 */
	private List<DynamicObject> savedataEntities = new ArrayList<DynamicObject>(16);

	/**
	 * Existing stock records to update, taken from getUpdateStocks.
	 */
	private List<DynamicObject> updatedataEntities = new ArrayList<DynamicObject>(16);
	
	/**
	 * Entry ids whose stock is to be deleted; being a set, an id reported twice is handled once.
	 */
	private Set<Long> deleteStockIds = new HashSet<>(16);
	
	/**
	 * Keys of the per-group map that generateNumber builds, holding the project, source bill
	 * number and code rule for one group.
	 */
	private static final String STR_PROJECT = "project";
	private static final String STR_SOURCEBILLNUMBER = "sourceBillNumber";
	private static final String STR_CODERULE = "codeRule";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Keys that later steps read or write are listed here so the operation loads them with the
		// bills, among them orderbillno, numberautogen, transactiontype and
		// treeentryentity.headbillno.
		super.onPreparePropertys(e);
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("orderbillno");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("isshowlist");
		e.getFieldKeys().add("carduser");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("treeentryentity");
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("unit");
		e.getFieldKeys().add("producedept");
		e.getFieldKeys().add("bomid");
		e.getFieldKeys().add("replaceno");
		e.getFieldKeys().add("auxproperty");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("baseqty");
		e.getFieldKeys().add("baseunit");
		e.getFieldKeys().add("auxptyqty");
		e.getFieldKeys().add("auxptyunit");
		e.getFieldKeys().add("processroute");
		e.getFieldKeys().add("materielmasterid");
		e.getFieldKeys().add("transactiontype");
		e.getFieldKeys().add("bomid");
		e.getFieldKeys().add("planbegintime");
		e.getFieldKeys().add("planendtime");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("expendbomtime");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("bomid");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("batchno");
		e.getFieldKeys().add("auxproperty");
		e.getFieldKeys().add("inwardept");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("iscontrolqty");
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("numberautogen");
		e.getFieldKeys().add("treeentryentity.auxproperty");
		e.getFieldKeys().add("planbegintime");
		e.getFieldKeys().add("treeentryentity.replaceno");
		e.getFieldKeys().add("treeentryentity.processroute");
		e.getFieldKeys().add("treeentryentity.seq");
		e.getFieldKeys().add("treeentryentity.material");
		e.getFieldKeys().add("treeentryentity.unit");
		e.getFieldKeys().add("treeentryentity.producedept");
		e.getFieldKeys().add("treeentryentity.bomid");
		e.getFieldKeys().add("treeentryentity.qty");
		e.getFieldKeys().add("headbillno");
		e.getFieldKeys().add("treeentryentity.sourcebilltype");
		e.getFieldKeys().add("treeentryentity.materielmasterid");
		e.getFieldKeys().add("treeentryentity.configuredcode");
		e.getFieldKeys().add("treeentryentity.tracknumber");
		e.getFieldKeys().add("treeentryentity.planstatus");
		e.getFieldKeys().add("treeentryentity.pickstatus");
		e.getFieldKeys().add("treeentryentity.taskstatus");
		e.getFieldKeys().add("treeentryentity.bizstatus");
		e.getFieldKeys().add("treeentryentity.manuversion");
		e.getFieldKeys().add("treeentryentity.ecnversion");
		e.getFieldKeys().add("treeentryentity.baseunit");
		e.getFieldKeys().add("treeentryentity.baseqty");
		e.getFieldKeys().add("treeentryentity.rcvinhighlimit");
		e.getFieldKeys().add("treeentryentity.rcvinlowlimit");
		e.getFieldKeys().add("treeentryentity.workcenter");
		e.getFieldKeys().add("treeentryentity.auxptyqty");
		e.getFieldKeys().add("treeentryentity.auxptyunit");
		e.getFieldKeys().add("treeentryentity.lot");
		e.getFieldKeys().add("treeentryentity.materielinv");
		e.getFieldKeys().add("treeentryentity.planpreparetime");
		e.getFieldKeys().add("treeentryentity.materialspread");
		e.getFieldKeys().add("treeentryentity.sourceentryseq");
		e.getFieldKeys().add("treeentryentity.headbillno");
		e.getFieldKeys().add("orderbilltype");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		  
		// getStocks takes a List, so the data entity array is copied into one in the same order.
		List<DynamicObject> orderList = new ArrayList<DynamicObject>(16);
		
		for (DynamicObject order : e.getDataEntities()) {
						
			orderList.add(order);
			
		} 
		// One call covers the whole batch and returns all three kinds of stock changes in a single
		// OrderBaseData.
		OrderBaseData baseData = CreateStockUtils.getStocks(orderList, "save" , "pom_mrostock");
		
		savedataEntities.addAll(baseData.getSaveStocks());
        updatedataEntities.addAll(baseData.getUpdateStocks());
        // Order entry ids are stored in the delete set that handleStock receives.
        deleteStockIds.addAll(baseData.getDeleteOrderEntryIds());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		  // 库存处理
		 OrderOpUtils.handleStock("pom_mrostock" ,savedataEntities, updatedataEntities, deleteStockIds , logger);
		 
		// 本体 存盘
		for (DynamicObject order : e.getDataEntities()) {
			// Every bill in the operation is marked to show in the list, whether or not it already
			// has an orderbillno.
			order.set("isshowlist", true);
			if(null != order && StringUtils.isNotBlank(order.getString("orderbillno"))){
		        }
		}
		
		// Numbers are assigned before the save below, so orderbillno, numberautogen and the entry
		// headbillno values are stored in the same save.
		generateNumber(e.getDataEntities());
		
		SaveServiceHelper.save(e.getDataEntities());
	}
	/**
	 * 分配保存/提交时编码
	 * @param dynamicObjects
	 */
	public void generateNumber(DynamicObject[] dynamicObjects) {
		// codeMap groups bills that share a key, and codeObjectMap keeps the project, code rule
		// and source bill number of each key, so each group needs one number request.
		Map<String, List<DynamicObject>> codeMap = new HashMap<>(16);
    	Map<String, Map<String, Object>> codeObjectMap = new HashMap<>(16);
		for (DynamicObject data: dynamicObjects) {
			DynamicObject transactiontype = (DynamicObject)data.get("transactiontype");
    		// A bill with no transaction type, or whose type has no code mode, gets null here and
    		// is skipped, so its orderbillno is left as it is.
    		DynamicObject codeRule = getCodeRule(transactiontype);
        	if (codeRule != null) {
                DynamicObject project = MRONRCUtils.getProject(data);
                // The key comes from project and code rule together. Bills with the same project
                // and the same rule fall into the same group.
                String keyString = MRONRCUtils.getKeyString(project, codeRule);
                List<DynamicObject> rowIndexList = codeMap.get(keyString);
                if (rowIndexList == null) {
                	rowIndexList = new ArrayList<DynamicObject>(16);
                }
                rowIndexList.add(data);
                codeMap.put(keyString, rowIndexList);
                Map<String, Object> codeObject = codeObjectMap.get(keyString);
                if (codeObject == null) {
                    codeObject = new HashMap<String, Object>(16);
	    			// Only the first bill of a group fills codeObject. Later bills with the same
	    			// key reuse it.
	    			codeObject.put(STR_PROJECT, project);
	    			// The source bill number is always the empty string for these requests.
	    			codeObject.put(STR_SOURCEBILLNUMBER, "");
	    			codeObject.put(STR_CODERULE, codeRule);
	    			codeObjectMap.put(keyString, codeObject);
    			}
        	}
     	}
    	
    	
    	for (Map.Entry<String, List<DynamicObject>> codeEntrys: codeMap.entrySet()) {
    		String keyString = codeEntrys.getKey();
    		List<DynamicObject> rowIndexList = codeEntrys.getValue();
    		if (rowIndexList.isEmpty()) continue;
    		Map<String, Object> codeObject = codeObjectMap.get(keyString);
    		DynamicObject project = codeObject.get(STR_PROJECT) == null? null: (DynamicObject)codeObject.get(STR_PROJECT);
    		DynamicObject codeRule = codeObject.get(STR_CODERULE) == null? null: (DynamicObject)codeObject.get(STR_CODERULE);
    		String sourceBillNumber = codeObject.get(STR_SOURCEBILLNUMBER) == null? null: (String)codeObject.get(STR_SOURCEBILLNUMBER);
    		
    		// The helper is asked for as many numbers as the group has bills. For example, a group
    		// of 3 bills asks for 3 numbers, and the bill at position i gets codeList.get(i).
    		List<String> codeList = MROOrderCodeRuleHelper.genCodeRuleNumbersByImmediately(codeRule, project, sourceBillNumber, rowIndexList.size());
    		
    		int codeSize = codeList.size();
    		// If the helper returns no numbers, every bill in the group keeps its current
    		// orderbillno.
    		if (codeSize <= 0) continue;
    		for (int i = 0; i < rowIndexList.size(); i++) {
    			DynamicObject mroOrder = rowIndexList.get(i);
    			// With fewer numbers than bills, only the first codeSize bills are numbered. For
    			// example, codeSize 2 with 3 bills numbers positions 0 and 1, then logs and skips
    			// position 2.
    			if (codeSize < i+1) 
    			{
    				logger.info("error:codeSize = " + codeSize + ",rowIndexList = " + rowIndexList.size());
    				continue;
    			}
    			String orderbillno = codeList.get(i);
    			mroOrder.set("orderbillno", orderbillno);
    			// The bill is marked as having an automatically generated number.
    			mroOrder.set("numberautogen", true);
    			DynamicObjectCollection entrys = mroOrder.getDynamicObjectCollection("treeentryentity");
    			for (DynamicObject entry : entrys) {
    				// Each tree entry gets the header's new number in headbillno, so the entries
    				// match the bill after the save.
    				entry.set("headbillno", orderbillno);
				}
        	}
    	}
	}
	/**
     * 根据业务事务类型获取对应检修编码规则
     * @param transactionType 
     * @return
     */
    private DynamicObject getCodeRule(DynamicObject transactionType) {
    	// A null transaction type returns null, which makes generateNumber skip the bill.
    	if (transactionType == null) return null;
    	// The code mode is looked up by the transaction type's id, and the result is returned as
    	// the code rule.
    	DynamicObject codeModeObj = MROOrderCodeRuleHelper.getTransactionTypeCodeMode(transactionType.getLong("id"));
    	return codeModeObj;
    }

}
