/*
 * Checks that submit defaults exist, then applies them to each bill and saves. At the start of the
 * transaction it looks up the default bill type for "pom_mroorder" and a default transaction type
 * for the organisation of the first bill. If either is missing, a KDBizException fails the submit.
 * After the transaction, each bill gets that bill type, its tree entries get headbillno set to
 * billno, and the default transaction type fills any that is missing. The two defaults are kept in
 * fields, so beginOperationTransaction must run before afterExecuteOperationTransaction.
 */
package kd.mmc.pom.opplugin.mrocard;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;

public class MRONRCSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * 0L means no default bill type was found, which the check in beginOperationTransaction
	 * rejects.
	 */
	private Long defalutBillType = 0L;

	private DynamicObject defaultTrans = null;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("orderbillno");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("orderbilltype");
		e.getFieldKeys().add("transactiontype");
		e.getFieldKeys().add("treeentryentity");
		e.getFieldKeys().add("headbillno");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		defalutBillType = MPDMMftGenStocksUtils.getDefalutBillType("pom_mroorder");

		if (defalutBillType == 0L) {
			throw new KDBizException(ResManager.loadKDString("检修工单不存在已审核可用的单据类型，请先设置后再提交。",
					"MRONRCSubmitOp_0", "mmc-pom-opplugin", new Object[] {}));
		}

		// The organisation comes from the first bill only, so one default transaction type serves
		// every bill in the batch.
		DynamicObject org = e.getDataEntities()[0].getDynamicObject("org");
		Long bizId = 1462166912032073728L;
		// The default is looked up by the organisation's primary key together with the fixed bizId
		// above.
		defaultTrans = MRONRCUtils.getDefaultTrans((Long) org.getPkValue(), bizId);
		if (defaultTrans == null) {
			throw new KDBizException(ResManager.loadKDString("不存在业务类型为非例行检修的默认生产事务类型，请先设置后再提交。",
					"MRONRCSubmitOp_1", "mmc-pom-opplugin", new Object[] {}));
		}

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		for (DynamicObject order : e.getDataEntities()) {
			order.set("orderbilltype", defalutBillType);
			for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
				// Every tree entry takes the header billno as its headbillno.
				entry.set("headbillno", order.get("billno"));
			}
			DynamicObject tran = order.getDynamicObject("transactiontype");
			// The default replaces the transaction type when it is null, and also when its own
			// nested transactiontype is null.
			if (tran == null || tran.getDynamicObject("transactiontype") == null) {
				order.set("transactiontype", defaultTrans);
			}
		}
		// The values above are set after the transaction, so they are saved here explicitly.
		SaveServiceHelper.save(e.getDataEntities());
	}

}
