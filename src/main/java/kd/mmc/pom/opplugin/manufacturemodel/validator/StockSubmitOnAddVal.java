/*
 * Validates stock (component) bills on submit and records at most one combined error per failing
 * bill. validate first loads the matching manufacturing technics by order id and order entry, and
 * hands them with the bills to CheckManuOrderUtil.updateWareHouseManuStock. It then walks the
 * bills. Bills of pom_xmftstock or om_xmftstock skip the upstream order check. Every other bill
 * needs a non-blank orderid whose order is not in status D, and saveaddva then checks each entry
 * row. Two lazy caches live for the life of the instance: upstream order status, loaded once for
 * all bills, and MTO answers per material master and org.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 
 * <strong> 提交校验 </strong>
 *
 * @ClassName StockSubmitOnAddVal.java
 */
public class StockSubmitOnAddVal extends AbstractValidator{
	// 上游工单状态缓存
	private Map<String, Map<String, Object>> mftOrders = null;
	// 物料是否MTO缓存
	private Map<String, String> mtoMap = null;

	/**
	 * Returns the status map of one upstream order, or null when the query did not return it. The
	 * first call fills the cache with one query over the orderid of every bill being validated, so
	 * later calls only read it. Ids are queried as Long and cached under String.valueOf of the
	 * returned long id, so orderId must be in plain decimal form to match.
	 */
	private Map<String,Object> loadMftOrderStatus(String orderId){
		if(mftOrders!= null){
			return mftOrders.get(orderId);
		}
		mftOrders = new HashMap<String,Map<String,Object>>(16);
		// The order entity to query comes from the option variable manuorder; an empty value falls
		// back to the name derived from this validator's entity key.
		String mftorder = this.getOption().getVariableValue("manuorder", "");
		if(mftorder.equals("")){
			mftorder = EntityNameUtils.getEntityName(1, 0, this.getEntityKey());
		}
		Set<Object> orderIds = new HashSet<>(getDataEntities().length);
		DynamicObject manufactureStock ;
		String orderid;
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			manufactureStock = rowDataEntity.getDataEntity();
			orderid = manufactureStock.getString("orderid");
			if(StringUtils.isNotBlank(orderid)){
				// Long.valueOf throws NumberFormatException for an orderid that is not numeric.
				orderIds.add(Long.valueOf(orderid));
			}
		}
		if(!orderIds.isEmpty()){
			// Only id and billstatus are read; each row becomes a map holding billstatus under
			// that key.
			DataSet ds = QueryServiceHelper.queryDataSet("mmc-StockSubmitOnAddVal",mftorder, "id,billstatus", new QFilter[]{new QFilter("id", "in", orderIds)},"");
			try {
				while(ds.hasNext()){
					Row arow = ds.next();
					Map<String,Object> dataMap= new HashMap<>(16);
					dataMap.put("billstatus", arow.getString("billstatus"));
					mftOrders.put(String.valueOf(arow.getLong("id")), dataMap);
				}

			}catch (Throwable throwable)
			{
				throw throwable;
			}finally {
				// The finally block closes the data set whether or not reading it throws.
				if(null!=ds)
				{
					ds.close();
				}
			}
		}

		return mftOrders.get(orderId);
	}

	/**
	 * Tells whether the material master is planned as MTO for the org, caching the answer under
	 * the masterid text followed by the org id; for example masterid 12 and org 3 give the key
	 * "123". A cached "0" is not empty, so negative answers are reused too, and only unseen keys
	 * reach the database.
	 */
	private boolean isMTO(Object masterid,long orgId){
		String key = masterid.toString() + orgId;
		if(mtoMap!=null && StringUtils.isNotEmpty(mtoMap.get(key))){
			String value = mtoMap.get(key);
			if("1".equals(value))
				return true;
			else
				return false;
		}else{
			if(mtoMap==null)
				mtoMap = new HashMap<>(16);
		}
		// A matching inventory-info row must belong to the master, be usable by the org under the
		// base-data filter, and have demand model MTO; if any such row exists, the material counts
		// as MTO.
		QFilter qf = new QFilter("masterid","=",masterid);
		QFilter qFilterUseOrg = BaseDataServiceHelper
				.getBaseDataFilter("bd_materialinventoryinfo", orgId);
		QFilter mtoFilter = new QFilter("manustrategy.demandmodel", "=", "MTO");
		boolean exists = QueryServiceHelper.exists("bd_materialinventoryinfo",new QFilter[] {qf,qFilterUseOrg,mtoFilter});
		if(exists){
			mtoMap.put(key, "1");
			return true;
		}else{
			mtoMap.put(key, "0");
			return false;
		}

	}
	
	/**
	 * The technics step runs for all bills before any bill is checked, so it also runs for bills
	 * that later fail. continue skips to the next bill, so a bill with an upstream-order error
	 * gets no entry checks and no second error.
	 */
	@Override
	public void validate()
	{
		Set<Long> mftSeqIDSet = new HashSet<>(16);
		Map<Long,DynamicObject> mftechMap = new HashMap<>(16);
		List<DynamicObject> stockBills = this.setMfTechData(mftechMap,mftSeqIDSet);
		// The bills and the maps filled above are passed on together; this validator does not read
		// them again afterwards.
		CheckManuOrderUtil.updateWareHouseManuStock(stockBills,mftechMap,mftSeqIDSet);
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject manufactureStock = rowDataEntity.getDataEntity();

			// 关联关系单据的子表新增，不用校验上游单据的存在与否
			if(isXmftStock()){
				// Entries of these bills are checked without looking up any upstream order.
				this.saveaddva(rowDataEntity);
			}
			else {
				String orderid = manufactureStock.getString("orderid");
				if (orderid == null || "".equals(orderid)) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("上游工单不存在，提交失败。", "StockSubmitOnAddVal_23", "mmc-pom-opplugin", new Object[0]));
					continue;
				}
				// An order missing from the query result gives null and status "", which passes;
				// only status D is rejected, with the voided-order message.
				Map<String, Object> manufactureOrder = loadMftOrderStatus(orderid);
				String status = manufactureOrder==null? "":manufactureOrder.get("billstatus").toString();
				if (manufactureOrder != null && "D".equals(status)) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("上游工单已作废，提交失败。", "StockSubmitOnAddVal_24", "mmc-pom-opplugin", new Object[0]));
					continue;
				}
				this.saveaddva(rowDataEntity);
			}

		}
	}
	
	/**
	 * Adds every bill to the returned list and fills both out-parameters. mftechMap maps an order
	 * entry id to its technics record, and mftSeqIDSet holds the same keys.
	 */
	private List<DynamicObject> setMfTechData(Map<Long,DynamicObject> mftechMap,Set<Long> mftSeqIDSet)
	{
		List<DynamicObject> stockBills = new ArrayList<>(16);
		Set<Object> orderIds = new HashSet<>(16);
		DynamicObject manufactureStock;
		String orderid;
		Set<Object> orderEntrySeqs = new HashSet<>(16);
		DynamicObject orderEntryId;
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			manufactureStock = rowDataEntity.getDataEntity();
			stockBills.add(manufactureStock);
			orderid = manufactureStock.getString("orderid");
			if(StringUtils.isNotBlank(orderid)){
				orderIds.add(orderid);
			}
			orderEntryId = manufactureStock.getDynamicObject("orderentryid");
			if(orderEntryId!=null)
			{
				orderEntrySeqs.add(orderEntryId.getPkValue());
			}
		}
		String manftechName = "sfc_manftech";
		// The technics entity follows the entity key: om_mftstock and om_xmftstock use
		// om_mfttechnics, prop_mftstock uses prop_manftech, and every other key uses sfc_manftech.
		if("om_mftstock".equals(this.getEntityKey()) || "om_xmftstock".equals(this.getEntityKey())) 
		{
			manftechName = "om_mfttechnics";
		}
		else if ("prop_mftstock".equals(this.getEntityKey()))
		{
			manftechName = "prop_manftech";
		}
		// A record must match one of the bills' order ids and one of their order entry ids; the
		// two sets are matched independently, not as pairs.
		QFilter qFilter = new QFilter("manufactureorderid", "in", orderIds);
		qFilter.and("mftentryseq", "in", orderEntrySeqs);
		DynamicObject[] manfTech = BusinessDataServiceHelper.load(manftechName,
				MPDMMftGenStocksUtils.manftechSelectProperties().toString(),
				new QFilter[] { qFilter });
		Long pkvalue;
		for(DynamicObject load : manfTech)
		{
			pkvalue = (Long) ((DynamicObject) load.get("mftentryseq")).getPkValue();
			// When the order bill type is pom_mroorder, no record is kept and both maps stay
			// empty.
			if(pkvalue != null && !this.getOrderBillType().equals("pom_mroorder")){
				mftechMap.put(pkvalue, load);
				mftSeqIDSet.add(pkvalue);
			}
		}
		return stockBills;
	}

	/**
	 * Defaults to pom_mftorder unless the validator option carries the variable orderBillType.
	 */
	protected String getOrderBillType()
	{
		String name = "pom_mftorder";
		if(this.getOption().containsVariable("orderBillType"))
		{
			name = this.getOption().getVariableValue("orderBillType");
		}
		return name;
	}

	private boolean isXmftStock(){
		String entityKey = this.getEntityKey();
		return "pom_xmftstock".equals(entityKey) || "om_xmftstock".equals(entityKey);
	}

	/**
	 * Checks one bill's stock entries and adds at most one error for it. Each failed rule collects
	 * 1-based entry row numbers in its own list. The message is then built in a fixed order, with
	 * one segment per non-empty list. Issue modes A and B trigger most of the supply checks; for
	 * mode C the code only checks that a mode is set.
	 */
	private void saveaddva(ExtendedDataEntity rowDataEntity) {
		// 倒冲为“始终倒冲”，供货仓库不能为空
		List<Integer> warehouseList = new ArrayList<Integer>();
		// 倒冲为“始终倒冲”，且供货仓启用了仓位管理，“供货仓位”不能为空
		List<Integer> locationList = new ArrayList<Integer>();
		// 倒冲时机为空
		List<Integer> backflushtimeList = new ArrayList<Integer>();
		// 超发控制为空
		List<Integer> overissuecontrlList = new ArrayList<Integer>();
		// .物料启用备料调拨，调出组织不能为空
		List<Integer> outorgunit = new ArrayList<Integer>();
		// 损耗计算公式为空
		List<Integer> wastagerateList = new ArrayList<Integer>();
		// 货主类型为业务单元，货主字段不能为空。
		List<Integer> supplierList = new ArrayList<Integer>();
		// 供货库存组织不能为空
		List<Integer> supplyorgList = new ArrayList<Integer>();
		// 子表倒冲不能为空
		List<Integer> isbackflushList = new ArrayList<Integer>();
		// 领料方式不能为空
		List<Integer> issuemodeList = new ArrayList<Integer>();
		// 消耗组件和产成品相同（主产品）
		List<Integer> equalsMainList = new ArrayList<Integer>();
		// MTO不能和产品的配置号一致
		List<Integer> mtoList = new ArrayList<Integer>();
		DynamicObject manufactureStock = rowDataEntity.getDataEntity();

		DynamicObject transactionType = manufactureStock.getDynamicObject("transactiontypeid");
		String bizBomType = "";
		boolean checkMain = false;		//检测消耗组件和主产品是不是一样

		String stockName = manufactureStock.getDataEntityType().getName();
		// The component-versus-product comparison depends on the transaction type entity. For
		// mpdm_transactout, feed type E turns it off. For mpdm_transactproduct, stock materials B
		// or a rework type turn it off. Any other type, or none, leaves it off.
		if(transactionType!=null) {
			if("mpdm_transactout".equals(transactionType.getDataEntityType().getName())) {
				bizBomType = transactionType.getString("feedtype");
				checkMain = !"E".equals(bizBomType);
			}else if("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())) {
				bizBomType = transactionType.getString("stockmaterials");
				checkMain = !"B".equals(bizBomType);
				if(TransactionTypeQueryHelper.isReworkTransType(transactionType)) {
					checkMain = false;
				}
			}
		}
		if(checkMain){
			equalsMainList = getEqualsMainList(stockName,manufactureStock);
		}
		DynamicObjectCollection listdym = manufactureStock.getDynamicObjectCollection("stockentry");
		int rowcount = listdym.size();

		// flag becomes true only when the product is MTO for the bill's org and its order entry
		// has a configured code; productMTO then holds that code's primary key for comparison with
		// each entry.
		boolean flag=false;
		Object productMTO = 0L;
		DynamicObject tran = (DynamicObject) rowDataEntity.getDataEntity().get("transactiontypeid");
		if(checkMain){
			Object productMaster = rowDataEntity.getDataEntity().get("productmasterid");
			if(productMaster!=null) {
				Object masterid = ((DynamicObject) productMaster).getPkValue();
				long orgId = ((DynamicObject) rowDataEntity.getDataEntity().get("org")).getLong("id");
				if (isMTO(masterid, orgId)) {
					DynamicObject product = (DynamicObject) rowDataEntity.getDataEntity().get("orderentryid");
					if (product.get("configuredcode") != null) {
						productMTO = product.getDynamicObject("configuredcode").getPkValue();
						flag=true;
					}
				}
			}
		}
		for (int index = 0; index < rowcount; index++) {
			DynamicObject stockdym = listdym.get(index);
			DynamicObject materialMft = stockdym.getDynamicObject("materialid");
			if (materialMft == null) {
				this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%1$s行分录的组件编码为空。", "StockSubmitOnAddVal_25", "mmc-pom-opplugin", new Object[0]), index + 1));
				// A missing component ends the checks for this bill at once; the error names only
				// that row, and whatever earlier rows collected is dropped.
				return;
			}
			
			String isbackflush = stockdym.getString("isbackflush");
			if( !"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)) {
				isbackflushList.add(index+1);
			}
			
			String issuemode = (String) stockdym.get("issuemode");
			DynamicObject warehouse = stockdym.getDynamicObject("warehouseid");
			// An always-backflush entry (B) with issue mode A or B needs a supply warehouse.
			if (warehouse == null && "B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
				warehouseList.add(index+1);
			}
			
			// The same rows must also have a backflush timing of A or B.
			if ("B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
				String backflushtime = stockdym.getString("backflushtime");
				if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
					backflushtimeList.add(index+1);
				}
			}
			
			String overissuecontrl = stockdym.getString("overissuecontrl");
			if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl) && ("A".equals(issuemode) || "B".equals(issuemode))) {
				overissuecontrlList.add(index+1);
			}
			
			// .仓库启用仓位管理，仓位不能为空
			if (warehouse!=null && ("A".equals(issuemode) || "B".equals(issuemode))) {
				Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
				if ("B".equals(isbackflush) && isopenlocation) {
					if (stockdym.get("location")==null) {
						locationList.add(index+1);
					}
					
				}
			}
			
			// 物料启用备料调拨需要填入调出组织
			Boolean isstockallot = (Boolean) stockdym.get("isstockallot");
			// The out-org check applies only to om_mftstock bills.
			if (isstockallot && StringUtils.equals("om_mftstock",stockName)) {
				Object outorg = stockdym.get("outorgunitid");
				if (outorg==null && ("A".equals(issuemode) || "B".equals(issuemode))) {
					outorgunit.add(index+1);
				}
			}
			
			// 考虑损耗时，损耗计算公式不能为空
			boolean considerLoss = tran != null && tran.getBoolean("isconsiderloss");
			if (considerLoss) {
				String wastagerate = (String) stockdym.get("wastagerateformula");
				if(!"A".equals(wastagerate) && !"B".equals(wastagerate)) {
					wastagerateList.add(index+1);
				}
				
			}
			
			//货主类型为业务单元时，货主不能为空
			
			String supplyfield = (String) stockdym.get("supplymode");
			DynamicObject supply = (DynamicObject) stockdym.get("supplierid");
			// An owner is required only when the owner type field holds bos_org and the issue mode
			// is A or B.
			if (supply == null && "bos_org".equals(supplyfield) && ("A".equals(issuemode) || "B".equals(issuemode))) {
				supplierList.add(index+1);
			}
			
			// 供货仓库存组织不能为空
			DynamicObject supplyorg = (DynamicObject) stockdym.get("supplyorgid");
			if (supplyorg == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
				supplyorgList.add(index+1);
			}
			
			if( !"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
				issuemodeList.add(index+1);
			}
			
			// MTO 组件的配置号不能和产品的配置号一致 增加消耗分录的配置号不为空时判断
			if(flag && stockdym.get("entryconfiguredcode")!=null && ("A".equals(issuemode) || "B".equals(issuemode)))
			{
				Object entryCodeId = stockdym.getDynamicObject("entryconfiguredcode").getPkValue();
				if(productMTO.equals(entryCodeId)){
					mtoList.add(index+1);
				}
			}
		}
		StringBuilder err = new StringBuilder();
		// When flag is set, the component-equals-product segment is not reported, and the
		// configured-code check takes its place. For example, rows 2 and 5 matching the product
		// give the StockSubmitOnAddVal_4 prefix, then "2,5", then the StockSubmitOnAddVal_5 text.
		if(!flag && !equalsMainList.isEmpty()){
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = equalsMainList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的组件编码同工单分录产品编码相同。", "StockSubmitOnAddVal_5", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!warehouseList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = warehouseList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的“倒冲”为“始终倒冲”，“供货仓库”不能为空。", "StockSubmitOnAddVal_6", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!locationList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = locationList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的“倒冲”为“始终倒冲”，且供货仓库启用了仓位管理，“供货仓位”不能为空。", "StockSubmitOnAddVal_7", "mmc-pom-opplugin", new Object[0]));
			
		
		}
		
		if (!backflushtimeList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = backflushtimeList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的“倒冲”为“始终倒冲”，“倒冲时机”不能为空。", "StockSubmitOnAddVal_8", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!overissuecontrlList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = overissuecontrlList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的“超发控制”不能为空。", "StockSubmitOnAddVal_9", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!outorgunit.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = outorgunit.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的物料启用备料调拨，“调出组织”不能为空。", "StockSubmitOnAddVal_11", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!wastagerateList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = wastagerateList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的“损耗计算公式”不能为空。", "StockSubmitOnAddVal_12", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!supplierList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = supplierList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的“货主类型”为“业务单元”，“货主”不能为空。", "StockSubmitOnAddVal_13", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!supplyorgList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = supplyorgList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的“供货库存组织”不能为空。", "StockSubmitOnAddVal_14", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!isbackflushList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = isbackflushList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的“倒冲”不能为空。", "StockSubmitOnAddVal_15", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!issuemodeList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = issuemodeList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录的“领送料方式”不能为空。", "StockSubmitOnAddVal_16", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!mtoList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			String collect = mtoList.stream().map(String::valueOf).collect(Collectors.joining(","));
			err.append(collect);
			err.append(ResManager.loadKDString("行分录组件的配置号不能与产品的配置号一致。", "StockSubmitOnAddVal_18", "mmc-pom-opplugin", new Object[0]));
		}
		// The segments are joined without separators into a single error for the bill.
		if (!"".equals(err.toString())) {
			this.addErrorMessage(rowDataEntity, err.toString());
		}
	}
	/**
	 * Returns the 1-based entry rows whose component equals the product; how they are compared
	 * depends on the entity name.
	 */
	private List<Integer> getEqualsMainList(String entityName,DynamicObject manufactureStock){

		List<Integer> equalsMainList = new ArrayList<>();
		DynamicObjectCollection entryEntity = manufactureStock.getDynamicObjectCollection("stockentry");
		// For pom_xmftstock and om_xmftstock, only entries with change type A are compared, each
		// against its own productno rather than a bill-level product.
		if(entityName.equals("pom_xmftstock") || entityName.equals("om_xmftstock")){
			for(int i=0;i<entryEntity.size();i++){
				DynamicObject entry = entryEntity.get(i);
				String changeType = entry.getString("entrychangetype");
				if("A".equals(changeType)){
					String productId="";
					DynamicObject productDym = entry.getDynamicObject("productno");
					if (productDym!=null){
						productId = productDym.getPkValue().toString();
					}

					DynamicObject material = entry.getDynamicObject("materialid");
					String materialId = "";
					if(material!=null){
						materialId =material.getPkValue().toString();
					}
					// Both ids default to "", so an entry with neither productno nor materialid
					// also counts as equal.
					if (productId.equals(materialId)){
						equalsMainList.add(i+1);
					}
				}
			}
		} else if(entityName.equals("om_componentlist")){
			// For om_componentlist, the product and the materials are compared by the primary keys
			// of their masterid objects.
			String productId="";
			DynamicObject productDym = manufactureStock.getDynamicObject("productid");
			if (productDym!=null){
				productId = productDym.getDynamicObject("masterid").getPkValue().toString();
			}
			for(int i=0;i<entryEntity.size();i++){
				DynamicObject entry = entryEntity.get(i);
				DynamicObject material = entry.getDynamicObject("materialid");
				String materialId = "";
				if(material!=null){
					materialId = material.getDynamicObject("masterid").getPkValue().toString();
				}
				if (productId.equals(materialId)){
					equalsMainList.add(i+1);
				}
			}
		}else{
			// For any other entity, the product and material primary keys are compared directly.
			String productId="";
			DynamicObject productDym = manufactureStock.getDynamicObject("productid");
			if(productDym!=null){
				productId = productDym.getPkValue().toString();
			}
			for(int i=0;i<entryEntity.size();i++){
				DynamicObject entry = entryEntity.get(i);
				DynamicObject material = entry.getDynamicObject("materialid");
				String materialId = "";
				if (material!=null){
					materialId = material.getPkValue().toString();
				}
				if (productId.equals(materialId)){
					equalsMainList.add(i+1);
				}
			}
		}
		return equalsMainList;
	}
}
