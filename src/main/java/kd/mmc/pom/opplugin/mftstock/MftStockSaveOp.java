/*
 * Fills in quantities on production stock bills during save, then triggers a recalculation on the
 * linked manufacturing orders. onPreparePropertys makes sure the flag, the order references and
 * the entry quantities are loaded. beforeExecuteOperationTransaction writes useqty and wipqty on
 * every entry of initialization bills. afterExecuteOperationTransaction collects the order ids of
 * those same bills and runs the calmaterial operation on pom_mftorder for them. Both hooks do
 * nothing unless the bill entity is pom_mftstock.
 */
package kd.mmc.pom.opplugin.mftstock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.common.mftorder.utils.PomDyObjUtil;

/**
 * 生产生产库存表-单据体字段计算，以及参数处理
 *
 */
public class MftStockSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These fields are read by the two transaction hooks below, so they must be requested here
		// to be loaded on the data entities.
		e.getFieldKeys().add("isinitbill");
		e.getFieldKeys().add("orderid");
		e.getFieldKeys().add("orderentryid");
		e.getFieldKeys().add("transactiontypeid");
		e.getFieldKeys().add("stockentry.useqty");
		e.getFieldKeys().add("stockentry.wipqty");

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String name = this.billEntityType.getName();
		// The plugin can be bound to other entities; any entity other than pom_mftstock is left
		// untouched.
		if (!"pom_mftstock".equals(name)) {
			return;
		}
		DynamicObject[] billObjs = e.getDataEntities();

		for (DynamicObject o : billObjs) {
			boolean isinitbill = o.getBoolean("isinitbill");
			// 初始化单的时候才执行数量计算(使用量/在制品量)
			if (isinitbill) {
				Long orderentryid = PomDyObjUtil.getDyObjId(o.get("orderentryid"));
				DynamicObject transactiontype = o.getDynamicObject("transactiontypeid");

				DynamicObjectCollection entryColl = o.getDynamicObjectCollection("stockentry");

				for (DynamicObject entry : entryColl) {
					// Use quantity is derived per entry from the order entry id and the
					// transaction type, with pom_mftorder passed as the order entity.
					BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(entry, orderentryid, transactiontype,
							"pom_mftorder");
					entry.set("useqty", useQty);
					// 数量计算--在制品量
					BigDecimal wipqty = MPDMMftGenStocksUtils.aculWIPQty(entry);
					entry.set("wipqty", wipqty);
				}
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String name = this.billEntityType.getName();
		if (!"pom_mftstock".equals(name)) {
			return;
		}
		List<Object> updateOrder;
		final DynamicObject[] objs = e.getDataEntities();
		updateOrder = new ArrayList<Object>(16);

		for (final DynamicObject obj : objs) {
			boolean isinitbill = obj.getBoolean("isinitbill");
			if (isinitbill) {
				String orderidStr = obj.getString("orderid");
				// One id is added per initialization bill, so two bills on the same order put that
				// id in the list twice.
				updateOrder.add(Long.valueOf(orderidStr));
			}
		}

		if (updateOrder != null && updateOrder.size() > 0) {
			// This runs as a separate operation after this save's transaction and receives the
			// collected order ids.
			OperationServiceHelper.executeOperate("calmaterial", "pom_mftorder", updateOrder.toArray(),
					OperateOption.create());
		}

	}

}
