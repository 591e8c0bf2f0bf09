/*
 * Pushes process scrapping for order-restructure bills, following the same flow as the return
 * operation but reading the scrap entry fields. For each bill, the pom_mftstock entries tied to
 * its order entry are loaded into a per-bill map, each scrap line's pending base quantity is
 * spread over those entries' WIP, and subQty records every deduction while lowering the WIP kept
 * in the map. The allocation, keyed by stock id, goes to StockAutoPushReturnOder.autoPush in
 * "scrap" mode, and an empty or failed result throws. afterExecuteOperationTransaction finally
 * sets isscrapped on the bills stored in dataEntities.
 */
package kd.mmc.pom.opplugin.orderrestructure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.autopush.StockAutoPushReturnOder;

/**
 * 
 * 订单改制 - 下推工序报废
 *
 */
public class OrderScrapOp extends AbstractOperationServicePlugIn{

	/**
	 * Only logs scrap lines whose linked stock entry was not returned by the query.
	 */
	private static Log logger = LogFactory.getLog(OrderScrapOp.class);

	/**
	 * Allocates and pushes each bill within the transaction; a thrown business error ends the loop
	 * before later bills are handled.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Stored so afterExecuteOperationTransaction can flag the same bills.
		dataEntities = e.getDataEntities();
		for(DynamicObject orderRestructureBill:dataEntities) {
			DynamicObjectCollection scrapstockentrys = orderRestructureBill.getDynamicObjectCollection("scrapstockentry");
			// 原订单明细或者新订单论证明细
			Long orderEntryId = 0L;
			String type = orderRestructureBill.getString("restructurtype");
			// Type B uses the original order entry and any other type the new order entry; with no
			// reference the id stays 0.
			if(StringUtils.equals("B", type)) {
				// 原订单明细
				DynamicObject pborderentryid = orderRestructureBill.getDynamicObject("pborderentryid");
				if(null != pborderentryid) {
					orderEntryId = pborderentryid.getLong("id");
				}
			}else {
				// 新订单论证明细
				DynamicObject paorderentryid = orderRestructureBill.getDynamicObject("paorderentryid");
				if(null != paorderentryid) {
					orderEntryId = paorderentryid.getLong("id");
				}
			}
			// 查询生产元数据
			QFilter qf = new QFilter("orderentryid","=",orderEntryId);
			// Each call rebuilds its entry map from the query, so WIP deducted in memory for one
			// bill does not affect the next.
			dealRestructureOrderBills(qf, scrapstockentrys);
		}
	}

	/**
	 * Marks every bill from the begin phase as isscrapped and writes them back together.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		List<DynamicObject> orderRestructureBills = new ArrayList<>(10);
		for(DynamicObject orderRestructureBill:dataEntities) {
			orderRestructureBill.set("isscrapped",true);
			orderRestructureBills.add(orderRestructureBill);
		}
		SaveServiceHelper.update(orderRestructureBills.toArray(new DynamicObject[orderRestructureBills.size()]));
	}

	/**
	 * 查询生产元数据并调用报废下推
	 * @param qf
	 * @param retstockentrys
	 */
	private void dealRestructureOrderBills(QFilter qf, DynamicObjectCollection retstockentrys) {
		// With a null filter or scrap collection nothing is queried or pushed and no error is
		// raised.
		if(null != qf && null != retstockentrys) {
			// Stock id to a set of one-entry maps, each holding a stock entry id and the quantity
			// to scrap from it.
			Map<Long,Set<Map<Long,BigDecimal>>> stockMap = new HashMap<>(16);
			// Stock entry id to its queried fields; subQty later replaces the wipqty value as it
			// deducts.
			Map<Long,Map<String,Object>> stockEntryMap = new HashMap<>(16);
			// 查询生产元数据
			try(DataSet dataSet = QueryServiceHelper.queryDataSet("dealReturnBills","pom_mftstock",
					"id,stockentry.id,stockentry.wipqty,stockentry.oprno,stockentry.processseq,stockentry.materialid,stockentry.entryconfiguredcode",qf.toArray(),"")){
				// A later row with the same entry id overwrites the earlier map.
				for(Row row : dataSet) {
					//生产元数据
					Long stockId = row.getLong("id");
					// 生产元数据行id
					Long stockEntryId = row.getLong("stockentry.id");
					// 在制数
					BigDecimal wipqty = row.getBigDecimal("stockentry.wipqty");
					String oprno = row.getString("stockentry.oprno");
					String processseq = row.getString("stockentry.processseq");
					Long materialid = row.getLong("stockentry.materialid");
					// 配置代码
					Long configuredcodeId = row.getLong("stockentry.entryconfiguredcode");
					Map<String,Object> temp = new HashMap<>(16);
					temp.put("stockId",stockId);
					temp.put("stockentryid",stockEntryId);
					temp.put("wipqty",wipqty);
					temp.put("oprno",oprno);
					temp.put("processseq",processseq);
					temp.put("materialid",materialid);
					temp.put("configuredcodeId",configuredcodeId);
					stockEntryMap.put(stockEntryId,temp);
				}
			}
			// 对订单改制的报废工序数据进行封装
			packagePushData(stockMap,stockEntryMap,retstockentrys);
			// Thrown when no line had positive pending quantity or no entry had WIP to take it.
			if(stockMap.isEmpty()) {
				throw new KDBizException(new ErrorCode("OrderRestructureLoadInfoOp", ResManager.loadKDString("无符合下推条件的数据。","OrderScrapOp_0","mmc-pom-opplugin",new Object[0])));
			}
			//调用生产元数据下推方法
			Map<String, Object> ressult = StockAutoPushReturnOder.autoPush(stockMap,"scrap");
			// The same push as the return operation but in "scrap" mode, with all deductions for
			// the bill in one call; a null result counts as success, while a false success flag
			// becomes a business error with the returned message text.
			if(null != ressult) {
				boolean issuccess = (Boolean) ressult.get("success");
				if(!issuccess) {
					throw new KDBizException(new ErrorCode("OrderRestructureLoadInfoOp", ressult.get("message").toString()));
				}
			}
		}
	}

	/**
	 * 对订单改制的报废工序数据进行封装
	 * @param stockMap
	 * @param stockEntryMap
	 * @param retstockentrys
	 */
	private void packagePushData(Map<Long, Set<Map<Long, BigDecimal>>> stockMap, Map<Long, Map<String, Object>> stockEntryMap,
			DynamicObjectCollection retstockentrys) {
        if(null == stockMap || null == stockEntryMap || null == retstockentrys) {
            return;
        }
        // Lines share the same entry map, so WIP used by one scrap line is no longer available to
        // later lines of the bill.
        for(DynamicObject retstockentry:retstockentrys) {
            // 对应的生产元数据行id
            Long stockEntryInRes = retstockentry.getLong("scrapstockentryid");
            // If the linked entry is missing this stays 0, and the spill-over pass then matches
            // only entries with stock id 0.
            Long stockId = 0L;
            // 报废物料
            DynamicObject retmftmaterial = retstockentry.getDynamicObject("scrapmftmaterial");
            Long retmftmaterialId = 0L;
            if(null != retmftmaterial) {
                retmftmaterialId = retmftmaterial.getLong("id");
            }
            // 报废配置代码
            DynamicObject configuredCode = retstockentry.getDynamicObject("scrapconfiguredcode");
            Long configuredCodeId = 0L;
            if(null != configuredCode) {
                configuredCodeId = configuredCode.getLong("id");
            }
            // 报废工序序列
            String retoprparent = retstockentry.getString("scrapoprparent");
            // 报废工序号
            String oprNo = retstockentry.getString("scrapoprno");
            // 待报废基本单位数量
            BigDecimal retplanreturnbaseqty = retstockentry.getBigDecimal("scrapplanreturnbaseqty");
            // Non-positive pending quantities are ignored.
            if(retplanreturnbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                // The linked entry from scrapstockentryid is charged first, whatever its material,
                // configuration or operation.
                Map<String, Object> stockEntry = stockEntryMap.get(stockEntryInRes);
                if(null != stockEntry) {
                    Object stockIdObj = stockEntry.get("stockId");
                    if(null != stockIdObj) {
                        stockId = Long.parseLong(stockIdObj.toString());
                    }
                    Object wipqtyObj = stockEntry.get("wipqty");
                    if(null != wipqtyObj) {
                        // Reads the WIP through its string form as a double, the same way for the
                        // queried value and for values subQty wrote back.
                        BigDecimal wipqty = BigDecimal.valueOf(Double.parseDouble(wipqtyObj.toString()));
                        retplanreturnbaseqty = subQty(wipqty, retplanreturnbaseqty,stockMap,stockEntry,stockEntryInRes,stockId);
                    }
                }else {
                    logger.info(String.format("%1$s ->[%2$s,%3$s] not find.",retstockentry.getString("seq"),stockEntryInRes,retstockentry.getString("id")));
                }
                // Any remainder goes to other entries of the same stock with equal configured
                // code, material, process sequence and operation number, in HashMap iteration
                // order; what is left after the last match is not allocated.
                for(Map.Entry<Long, Map<String, Object>> longMapEntry : stockEntryMap.entrySet()) {
                    if(retplanreturnbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                        Map<String, Object> stockEntryInfo = longMapEntry.getValue();
                        Object materialidObj = stockEntryInfo.get("materialid");
                        Object oprno = stockEntryInfo.get("oprno");
                        Object processseq = stockEntryInfo.get("processseq");
                        Object stockentryidObj = stockEntryInfo.get("stockentryid");
                        Object stockIdObj = stockEntryInfo.get("stockId");
                        Object configuredcodeId = stockEntryInfo.get("configuredcodeId");
                        // The linked entry may match again, but only with the WIP the first pass
                        // left it.
                        if(null != stockIdObj) {
                            if(stockId.equals(Long.parseLong(stockIdObj.toString())) &&
                                    null != stockentryidObj && null != materialidObj &&
                                    null != oprno && null != processseq &&
                                    configuredCodeId.equals(Long.parseLong(configuredcodeId.toString())) &&
                                    retmftmaterialId.equals(Long.parseLong(materialidObj.toString())) &&
                                    retoprparent.equals(processseq.toString()) && oprNo.equals(oprno.toString())) {
                                Long stockEntryId = Long.parseLong(stockentryidObj.toString());
                                Object wipqtyObj = stockEntryInfo.get("wipqty");
                                // Entries with no remaining WIP are passed over.
                                if(null != wipqtyObj && BigDecimal.valueOf(Double.parseDouble(wipqtyObj.toString())).compareTo(BigDecimal.ZERO) > 0) {
                                    BigDecimal wipqty = BigDecimal.valueOf(Double.parseDouble(wipqtyObj.toString()));
                                    retplanreturnbaseqty = subQty(wipqty, retplanreturnbaseqty, stockMap, stockEntryInfo, stockEntryId, Long.parseLong(stockIdObj.toString()));
                                }
                            }
                        }
                    }
                }
            }
        }
	}

	/**
	 * 根据订单改制的报废工序待报废数以及对应生产元数据行在制数，记录扣减数并返回剩余待报废数
	 * @param wipqty
	 * @param retplanreturnbaseqty
	 * @param stockMap
	 * @param value
	 * @param stockEntryId
	 * @param stockId
	 * @return
	 */
	private BigDecimal subQty(BigDecimal wipqty,BigDecimal retplanreturnbaseqty,
			Map<Long, Set<Map<Long, BigDecimal>>> stockMap, Map<String, Object> value,
			Long stockEntryId, Long stockId) {
		// Example: pending 3 against WIP 7 records 3, leaves WIP 4 and returns 0; pending 9
		// against WIP 7 records 7, leaves WIP 0 and returns 2.
		BigDecimal newRetplanreturnbaseqty = retplanreturnbaseqty;
		if(null != value && null != stockMap) {
			// Zero or negative WIP returns the pending quantity unchanged, so it can still spill
			// over to other entries.
			if(wipqty.compareTo(BigDecimal.ZERO) > 0) {
				BigDecimal subQty = BigDecimal.ZERO;
				// 待报废数大于在制数
				if(retplanreturnbaseqty.compareTo(wipqty) > 0) {
					subQty = wipqty;
					newRetplanreturnbaseqty = retplanreturnbaseqty.subtract(wipqty);
					wipqty = BigDecimal.ZERO;
				}else {
					// 待报废数小于等于在制数
					subQty = retplanreturnbaseqty;
					wipqty = wipqty.subtract(retplanreturnbaseqty);
					newRetplanreturnbaseqty = BigDecimal.ZERO;
				}
				// All deductions for one stock id accumulate in a single set, created on first
				// use.
				Set<Map<Long, BigDecimal>> tempSet = stockMap.get(stockId);
				if(null == tempSet) {
					tempSet = Collections.newSetFromMap(new IdentityHashMap<>(16));
				}
				// Each call adds a new single-entry map; the set compares maps by identity, so
				// identical entry and amount pairs are both kept.
				Map<Long, BigDecimal> tempMap = new HashMap<>(16);
				tempMap.put(stockEntryId, subQty);
				tempSet.add(tempMap);
				stockMap.put(stockId,tempSet);
				//更新在制数
				value.put("wipqty",wipqty);
			}
		}
		// The remaining pending quantity, which the caller passes to its next subQty call or
		// leaves unallocated.
		return newRetplanreturnbaseqty;
	}
}
