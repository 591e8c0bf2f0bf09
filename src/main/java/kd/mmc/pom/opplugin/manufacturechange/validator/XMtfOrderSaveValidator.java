/*
 * Checks manufacturing-order change bills before save, skipping bills in status C. Each change
 * type "B" entry must name its source order line by entry id or by sequence number. Entries that
 * give a source bill number but no entry id are checked against that order. The order is loaded
 * once per bill number into a map shared by the whole run. The order must exist and its
 * transaction type must match the bill's. For "B" rows, the order line found by sequence must
 * carry the same reference values and product type as the change row.
 */
package kd.mmc.pom.opplugin.manufacturechange.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产工单变更单保存校验器
 *
 */
public class XMtfOrderSaveValidator extends AbstractValidator {

	/**
	 * Reference fields, compared with isEqualsDynamicObject in this array order. The first
	 * mismatch ends the checks for that row.
	 */
	private static final String[] ENTRY_FIELD_DYNAMICOBJECT_STR = new String[] { "material", "bomid", "processroute",
			"manuversion", "baseunit", "unit", "producedept", "qualityorg" };

	/**
	 * Text fields, compared with isEqualsString only after every reference field matched.
	 */
	private static final String[] ENTRY_FIELD_STRING_STR = new String[] { "producttype" };

	/**
	 * Localised labels are resolved once, at class initialisation. Every field name in both arrays
	 * has a key here, so the mismatch messages always receive a label.
	 */
	private static Map<String, String> FIELD_NAME_MAP = new HashMap<String, String>(16);

	static {
		FIELD_NAME_MAP.put("producttype",
				ResManager.loadKDString("产品类型", "XMtfOrderSaveValidator_11", "mmc-pom-opplugin", new Object[0]));

		FIELD_NAME_MAP.put("bomid",
				ResManager.loadKDString("BOM", "XMtfOrderSaveValidator_12", "mmc-pom-opplugin", new Object[0]));
		FIELD_NAME_MAP.put("processroute",
				ResManager.loadKDString("工艺路线", "XMtfOrderSaveValidator_13", "mmc-pom-opplugin", new Object[0]));
		FIELD_NAME_MAP.put("manuversion",
				ResManager.loadKDString("生产版本", "XMtfOrderSaveValidator_14", "mmc-pom-opplugin", new Object[0]));
		FIELD_NAME_MAP.put("baseunit",
				ResManager.loadKDString("基本单位", "XMtfOrderSaveValidator_15", "mmc-pom-opplugin", new Object[0]));
		FIELD_NAME_MAP.put("unit",
				ResManager.loadKDString("计量单位", "XMtfOrderSaveValidator_16", "mmc-pom-opplugin", new Object[0]));
		FIELD_NAME_MAP.put("qualityorg",
				ResManager.loadKDString("质检组织", "XMtfOrderSaveValidator_17", "mmc-pom-opplugin", new Object[0]));
		FIELD_NAME_MAP.put("producedept",
				ResManager.loadKDString("生产部门", "XMtfOrderSaveValidator_18", "mmc-pom-opplugin", new Object[0]));
		FIELD_NAME_MAP.put("material",
				ResManager.loadKDString("物料编码", "XMtfOrderSaveValidator_19", "mmc-pom-opplugin", new Object[0]));
	}

	@Override
	public void validate() {
		// The cache lives for one validate call and is shared by all bills and rows, so rows
		// pointing to the same order number reuse one loaded order.
		Map<String, DynamicObject> orderMap = new HashMap<String, DynamicObject>(16);

		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject xMftOrderBill = dataEntities[i].getDataEntity();
			// 非执行状态
			if (checkDataExecued(xMftOrderBill)) {
				continue;
			}
			if (null != xMftOrderBill) {
				// 分录
				DynamicObjectCollection entryCol = xMftOrderBill.getDynamicObjectCollection("treeentryentity");
				if (null != entryCol) {
					for (int j = 0; j < entryCol.size(); j++) {
						if (null != entryCol) {
							DynamicObject xMftOrderEntry = entryCol.get(j);
							if (null != xMftOrderEntry) {
								String changeType = xMftOrderEntry.getString("changetype");
								String srcbillentryseq = xMftOrderEntry.getString("srcbillentryseq");
								String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
								// The error carries the 1-based row number j + 1. Processing goes
								// on, so the same row can also receive errors from
								// validateOpenAPIData.
								if (StringUtils.equals("B", changeType) && StringUtils.isBlank(srcbillentryid)
										&& StringUtils.isBlank(srcbillentryseq)) {
									addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
											"第%s行分录的“变更类型”为“修改”时，生产工单行号与生产工单行内码至少需要一项不为空。",
											"XMtfOrderSaveValidator_1", "mmc-pom-opplugin", new Object[0]), j + 1));
								}
								validateOpenAPIData(dataEntities[i], xMftOrderEntry, xMftOrderBill, orderMap, j + 1);
							}
						}
					}
				}
			}
		}

	}

	private DynamicObject getOrder(Map<String, DynamicObject> orderMap, String orderNo) {
		DynamicObject order = orderMap.get(orderNo);
		if (order == null) {
			QFilter filter = new QFilter("billno", "=", orderNo);
			// Loads the id, the transaction type, the entry id and seq, and the nine entry fields
			// compared later. A new comparison field must be added both here and to one of the
			// arrays.
			String selectFileds = ("id,treeentryentity.id,treeentryentity.seq,transactiontype,treeentryentity.material,"
					+ "treeentryentity.bomid,treeentryentity.processroute,treeentryentity.qualityorg,treeentryentity.manuversion,treeentryentity.baseunit,"
					+ "treeentryentity.unit,treeentryentity.producttype,treeentryentity.producedept");
			order = BusinessDataServiceHelper.loadSingle("pom_mftorder", selectFileds, new QFilter[] { filter });
			orderMap.put(orderNo, order);
		}
		return order;
	}

	/**
	 * Scans the order's entries linearly and returns the first whose seq string equals the given
	 * value, or null if none does. Example: seq "3" returns the entry whose seq reads "3".
	 */
	private DynamicObject getOrderEntry(DynamicObject order, String seq) {
		DynamicObjectCollection srcBillEntrys = (DynamicObjectCollection) order.get("treeentryentity");
		for (DynamicObject entry : srcBillEntrys) {
			String entrySeq = entry.getString("seq");
			if (StringUtils.equals(seq, entrySeq)) {
				return entry;
			}
		}
		return null;
	}

	private void validateOpenAPIData(ExtendedDataEntity dataEntity, DynamicObject xMftOrderEntry,
			DynamicObject xMftOrderBill, Map<String, DynamicObject> orderMap, int rowIndex) {
		String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
		String srcbillno = xMftOrderEntry.getString("srcbillno");
		String changeType = xMftOrderEntry.getString("changetype");

		// Rows without a source bill number skip every order check.
		if (srcbillno == null || "".equals(srcbillno)) {
			return;
		}

		// Rows that already carry a source entry id also return here. The checks below only cover
		// rows located by bill number and sequence, or by bill number alone.
		if (!(srcbillentryid == null || "".equals(srcbillentryid))) {
			return;
		}
		String srcbillentryseq = xMftOrderEntry.getString("srcbillentryseq");

		DynamicObject order = getOrder(orderMap, srcbillno);
		if (order == null) {
			addErrorMessage(dataEntity,
					String.format(
							ResManager.loadKDString("生产工单（编号：%1$s）在系统中不存在，请检查数据。", "XMtfOrderSaveValidator_02",
									"mmc-pom-opplugin", new Object[0]),
							srcbillno));
			return;
		}

		// This check applies to every change type, not only B. A transaction type that is empty on
		// one side only counts as a mismatch.
		if (!CommonUtils.isEqualsDynamicObject(order.getDynamicObject("transactiontype"),
				xMftOrderBill.getDynamicObject("transactiontype"))) {
			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录数据：变更单的事务类型必须与工单的事务类型一致。",
					"XMtfOrderSaveValidator_04", "mmc-pom-opplugin", new Object[0]), rowIndex));
			return;
		}

		// Rows that are not type "B" stop after the transaction type check.
		if (!StringUtils.equals("B", changeType)) {
			return;
		}
		DynamicObject entry = getOrderEntry(order, srcbillentryseq);
		if (entry == null) {
			addErrorMessage(dataEntity,
					String.format(ResManager.loadKDString("生产工单（编号：%1$s）中不存在分录序号为“%2$s”的数据。",
							"XMtfOrderSaveValidator_03", "mmc-pom-opplugin", new Object[0]), srcbillno, srcbillentryseq));
			return;
		}

		// 校验基础资料字段
		for (String entryField : ENTRY_FIELD_DYNAMICOBJECT_STR) {
			DynamicObject objDy1 = entry.getDynamicObject(entryField);
			DynamicObject objDy2 = xMftOrderEntry.getDynamicObject(entryField);

			if (!CommonUtils.isEqualsDynamicObject(objDy1, objDy2)) {
				String fildName = FIELD_NAME_MAP.get(entryField);
				addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString("第%1$s行分录数据：当变更方式为“修改”时，变更单的（%2$s）必须与工单的（%3$s）一致。",
										"XMtfOrderSaveValidator_05", "mmc-pom-opplugin", new Object[0]),
								rowIndex, fildName, fildName));
				return;
			}
		}
		// 校验文本字段
		for (String entryField : ENTRY_FIELD_STRING_STR) {
			String objDy1 = entry.getString(entryField);
			String objDy2 = xMftOrderEntry.getString(entryField);
			if (!CommonUtils.isEqualsString(objDy1, objDy2)) {
				String fildName = FIELD_NAME_MAP.get(entryField);
				addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString("第%1$s行分录数据：当变更方式为“修改”时，变更单的（%2$s）必须与工单的（%3$s）一致。",
										"XMtfOrderSaveValidator_05", "mmc-pom-opplugin", new Object[0]),
								rowIndex, fildName, fildName));
				return;
			}
		}

	}

	// 单据状态是否为C
	private boolean checkDataExecued(DynamicObject mtforderChangeBill) {
		// Same status test as the operation plugin. The validator and the plugin skip the same
		// bills.
		return mtforderChangeBill.getString("billstatus").equals("C");
	}

}
