/*
 * Inside the operation transaction, refreshes the entries of material issue and return bills from
 * an audited process plan. A bill is handled only when its transaction type has isprocedure set.
 * For it, the code loads one record with billstatus C whose mftentryseq equals the bill's order
 * entry key, from the entity EntityNameUtils derives for the bill type. Each stock entry is then
 * passed with that record to MPDMMftGenStocksUtils.updateMftStockEntry.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 描述：领退料单操作插件，按已审核的工序计划更新分录信息
 */
public class StockAuditAfterExeOp extends AbstractOperationServicePlugIn {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		updateManuftechInfo(objs);
	}

	private void updateManuftechInfo(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			String stockName = obj.getDataEntityType().getName();
			// This is a return, not a continue. Once an om_componentlist bill is reached, that
			// bill and every later bill in the batch are skipped.
			if ("om_componentlist".equals(stockName))
				return;

			DynamicObject transactionType = obj.getDynamicObject("transactiontypeid");
			/* 是工序移动类型 */
			if (transactionType != null && transactionType.getBoolean("isprocedure")) {
				// mftentryseq is compared with the primary key of the bill's orderentryid
				// reference, not with an entry sequence number.
				QFilter qfilter = new QFilter("mftentryseq", "=", obj.getDynamicObject("orderentryid").getPkValue());
				qfilter.and(new QFilter("billstatus", "=", "C"));
				DynamicObject load = BusinessDataServiceHelper.loadSingle(
						EntityNameUtils.getEntityName(1, 2, stockName), MPDMMftGenStocksUtils.manftechSelectProperties().toString(),
						new QFilter[] { qfilter });
				// When no audited plan matches, the bill's stock entries are left unchanged.
				if (load != null) {
					DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("stockentry");
					for (int i = 0; i < entryCol.size(); i++) {
						final DynamicObject stockBillEntry = entryCol.get(i);
						MPDMMftGenStocksUtils.updateMftStockEntry(stockBillEntry, load);
					}
				}
			}
		}
	}

}
