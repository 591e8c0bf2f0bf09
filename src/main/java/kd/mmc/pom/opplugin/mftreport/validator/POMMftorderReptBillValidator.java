/*
 * Checks work-order report bills with a blank source type before save, delete, submit, audit and
 * unaudit. validate walks the bills twice: first it gathers the work-order entry ids and loaded
 * entry objects that the summary rows point to, then it runs the checks for the current operation
 * key on each summary row. Between the two passes it queries the change orders for those entries
 * once, and on save it also queries the entries themselves, so the per-row checks read from maps
 * instead of the database. Failures are added as error messages against the bill being checked.
 */
package kd.mmc.pom.opplugin.mftreport.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.common.manufacture.utils.MftOrderReportUtils;

/**
 * 单据校验
 *
 */
public class POMMftorderReptBillValidator extends AbstractValidator {
	/**
	 * Builds the lookup maps in one batch before any per-row check. Operation keys other than the
	 * five handled cases run no row checks.
	 */
	@Override
	public void validate() {
		// Holds ids of rows whose entry object is not loaded; the loaded objects go to
		// mftEntryObjList instead.
		Set<Long> mftentryIdSet = new HashSet<>(16);
		String operate = getOperateKey();
		List<DynamicObject> mftEntryObjList = new ArrayList<>(16);
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject dynObj = this.dataEntities[i].getDataEntity();

			// 仅校验来源类型为空的单据
			if (!StringUtils.isBlank(dynObj.getString("srctype"))) {
				continue;
			}

			DynamicObjectCollection sumentryColls = dynObj.getDynamicObjectCollection("sumentry");
			if (sumentryColls == null || sumentryColls.isEmpty()) {
				continue;
			}
			for (DynamicObject sumentryDyObj : sumentryColls) {
				DynamicObject mftEntryObj = null;
				// The property check lets rows without this field fall back to the plain
				// mftentryid value.
				if (sumentryDyObj.containsProperty("manufactureentryid")) {
					mftEntryObj = sumentryDyObj.getDynamicObject("manufactureentryid");
				}
				if (null == mftEntryObj) {
					Long mftentryId = sumentryDyObj.getLong("mftentryid");
					mftentryIdSet.add(mftentryId);
					continue;
				}
				mftEntryObjList.add(mftEntryObj);
			}
		}
		// This call adds the ids of the loaded entry objects into mftentryIdSet. getMftorderMap,
		// called next, therefore also queries those ids, and the rows it finds replace the entries
		// built from the loaded objects.
		Map<Long, List<Map<String, Object>>> xmftordersMap = getXMftorderMap(mftentryIdSet, mftEntryObjList);
		Map<Long, Map<String, Object>> mftordersMap = new HashMap<>(16);
		// The entry map is built only on save, the one operation whose existence check reads it;
		// other operations keep the empty map.
		if ("save".equals(operate)) {
			mftordersMap = getMftorderMap(mftentryIdSet, mftEntryObjList);
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			// Default label, replaced inside each switch case before it is put into any message.
			String operateName = ResManager.loadKDString("操作", "POMMftorderReptBillValidator_7",
					"mmc-pom-opplugin", new Object[0]);
			DynamicObject dynObj = this.dataEntities[i].getDataEntity();

			// 仅校验来源类型为空的单据
			if (!StringUtils.isBlank(dynObj.getString("srctype"))) {
				continue;
			}

			DynamicObjectCollection sumentryColls = dynObj.getDynamicObjectCollection("sumentry");
			if (sumentryColls == null || sumentryColls.isEmpty()) {
				continue;
			}

			// Runs once per bill, not per row, because checkMftOrderEntry loops over the rows
			// itself.
			if ("save".equals(operate)) {
				// 校验保存时生产工单分录是否存在
				checkMftOrderEntry(i, sumentryColls, mftordersMap);
			}

			for (int j = 0; j < sumentryColls.getRowCount(); j++) {
				DynamicObject sumentry = sumentryColls.get(j);
				DynamicObjectCollection subentrys = null;
				// Messages quote the row's seq value, not the loop index j, so they match the row
				// number the user sees.
				int row = sumentry.getInt("seq");

				switch (operate) {
				case "save":
					// 校验质检组织必须填写
					checkQualityorgFilled(i, row, sumentry);
					// 校验汇报数量参数校验
					validateReportQty(i, row, sumentry);
					// 校验引用的工单变更单是否已审核
					operateName = ResManager.loadKDString("保存", "POMMftorderReptBillValidator_8",
							"mmc-pom-opplugin", new Object[0]);
					checkAllXMftOrderAudited(i, row, sumentry, operateName, xmftordersMap);
					// 校验保存时实际开始时间必须小于等于实际结束时间
					subentrys = sumentry.getDynamicObjectCollection("subentryentity");
					checkSubEntry(i, row, subentrys);
					break;
				case "delete":
					operateName = ResManager.loadKDString("删除", "POMMftorderReptBillValidator_9",
							"mmc-pom-opplugin", new Object[0]);
					// 校验引用的工单变更单是否已审核
					checkAllXMftOrderAudited(i, row, sumentry, operateName, xmftordersMap);
					break;
				case "submit":
					// 校验质检组织必须填写
					checkQualityorgFilled(i, row, sumentry);
					// 校验汇报数量参数校验
					validateReportQty(i, row, sumentry);
					// 校验引用的工单变更单是否已审核
					operateName = ResManager.loadKDString("提交", "POMMftorderReptBillValidator_10",
							"mmc-pom-opplugin", new Object[0]);
					checkAllXMftOrderAudited(i, row, sumentry, operateName, xmftordersMap);
					// 校验提交时实际开始时间必须小于等于实际结束时间
					subentrys = sumentry.getDynamicObjectCollection("subentryentity");
					checkSubEntry(i, row, subentrys);
					break;
				case "audit":
					// 校验质检组织必须填写
					checkQualityorgFilled(i, row, sumentry);
					// 校验汇报数量参数校验
					validateReportQty(i, row, sumentry);
					// 校验引用的工单变更单是否已审核
					operateName = ResManager.loadKDString("审核", "POMMftorderReptBillValidator_11",
							"mmc-pom-opplugin", new Object[0]);
					checkAllXMftOrderAudited(i, row, sumentry, operateName, xmftordersMap);
					break;
				case "unaudit":
					operateName = ResManager.loadKDString("反审核", "POMMftorderReptBillValidator_12",
							"mmc-pom-opplugin", new Object[0]);
					// 校验引用的工单变更单是否已审核
					checkAllXMftOrderAudited(i, row, sumentry, operateName, xmftordersMap);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 校验活动列表分录
	 */
	private void checkSubEntry(int index, int row, DynamicObjectCollection subentrys) {
		// A null or empty activity list means there is nothing to compare.
		if (null == subentrys || subentrys.isEmpty()) {
			return;
		}
		for (int k = 0; k < subentrys.getRowCount(); k++) {
			DynamicObject subentry = subentrys.get(k);
			int subRow = subentry.getInt("seq");
			checkRepactualTime(index, row, subRow, subentry);
		}
	}

	/**
	 * sumentry分录中活动列表的实际开始时间必须小于等于实际结束时间。
	 */
	private void checkRepactualTime(int index, int row, int subRow, DynamicObject subentryentity) {
		Date repactualbegintime = subentryentity.getDate("repactualbegintime");
		Date repactualfinishtime = subentryentity.getDate("repactualfinishtime");
		// A row with either time unset is not checked.
		if (null != repactualbegintime && null != repactualfinishtime) {
			// after is strict, so equal start and finish times pass.
			if (repactualbegintime.after(repactualfinishtime)) {
				addErrorMessage(dataEntities[index],
						String.format(
								ResManager.loadKDString(
										"汇总分录第%1$s行的活动列表第%2$s行不满足条件：实际开始时间小于等于实际完成时间。",
										"POMMftorderReptBillValidator_16", "mmc-pom-opplugin", new Object[0]),
								row, subRow));
			}
		}
	}

	/**
	 * 物料独立检验时当前行对应的质检组织必填
	 * 
	 * @param index
	 *            单据序号
	 * @param row
	 *            行号
	 * @param sumentryDyObj
	 *            sumentry分录行
	 */
	private void checkQualityorgFilled(int index, int row, DynamicObject sumentryDyObj) {
		// The organization is required only when the material is inspected independently;
		// otherwise a null value is accepted.
		boolean ischeckmaterial = sumentryDyObj.getBoolean("ischeckmaterial");
		DynamicObject qualityorg = sumentryDyObj.getDynamicObject("qualityorg");
		if (ischeckmaterial && null == qualityorg) {
			addErrorMessage(dataEntities[index], String.format(
					ResManager.loadKDString("请填写第%s行明细分录的“质检组织”。", "POMMftorderReptBillValidator_13",
							"mmc-pom-opplugin", new Object[0]),
					row));
		}
	}

	/**
	 * 判断所有引用的工单变更单状态是否全部为已审核
	 * 
	 * @param index
	 *            单据序号
	 * @param row
	 *            分录行号
	 * @param sumentryDyObj
	 *            分录当前对象
	 * @param key
	 *            操作
	 */
	private void checkAllXMftOrderAudited(int index, int row, DynamicObject sumentryDyObj, String key,
			Map<Long, List<Map<String, Object>>> xmftordersMap) {
		// Rows with no entry id have no change orders to look up.
		String mftentryid = sumentryDyObj.getString("mftentryid"); // 生产工单分录id
		if (mftentryid == null || "".equals(mftentryid)) {
			return;
		}
		// The id is parsed from its string form because the map keys are the Long ids read from
		// the change-order query.
		List<Map<String, Object>> xmftOrderList = xmftordersMap.get(Long.parseLong(mftentryid));
		if (xmftOrderList == null || xmftOrderList.isEmpty()) {
			return;
		}
		// 校验引用的工单变更单是否是已审核状态
		for (int k = 0; k < xmftOrderList.size(); k++) {
			Map<String, Object> xmap = xmftOrderList.get(k);
			String xmftBillStatus = (String) xmap.get("billstatus");
			// 获取应用参数设置
			Long orgId = (Long) xmap.get("org");
			// The parameter is read for each change order's own organization, so change orders
			// from different organizations can be governed differently.
			Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(orgId,
					"pom_mftorderreport");
			Boolean isMftOrderCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftorderctrlbusexe");
			// Only status "C" passes. Each change order that fails adds its own message, so one
			// row can report the same text more than once.
			if (isMftOrderCtrlBusExe && !StringUtils.equals("C", xmftBillStatus)) {
				addErrorMessage(dataEntities[index],
						String.format(
								ResManager.loadKDString(
										"工单汇报单第%1$s分录对应的生产工单分录存在未审核的工单变更单，%2$s失败。",
										"POMMftorderReptBillValidator_17", "mmc-pom-opplugin", new Object[0]),
								row, key));
			}
		}
	}

	/**
	 * 校验汇报数量参数校验
	 * 
	 * @param i
	 *            单据序号
	 * @param j
	 *            分录行
	 * @param sumentryDyObj
	 *            分录表
	 */
	private void validateReportQty(int i, int j, DynamicObject sumentryDyObj) {
		// 非独立检验时，汇报数量必须=合格数+让步接收数+报废数+返修数+返工数
		boolean ischeckmaterial = sumentryDyObj.getBoolean("ischeckmaterial");
		// With independent inspection the quantities are split later, so the balance rule is not
		// applied.
		if (ischeckmaterial) { // 独立检验，跳过检验
			return;
		}
		BigDecimal completqty = sumentryDyObj.getBigDecimal("completqty"); // 汇报数量
		BigDecimal qualifyqty = sumentryDyObj.getBigDecimal("qualifyqty");// 合格数
		BigDecimal concesionqty = sumentryDyObj.getBigDecimal("concesionqty");// 让步接收数
		BigDecimal scrappedqty = sumentryDyObj.getBigDecimal("scrappedqty"); // 报废数
		BigDecimal repairqty = sumentryDyObj.getBigDecimal("repairqty"); // 返修数
		BigDecimal reworkqty = sumentryDyObj.getBigDecimal("reworkqty"); // 返工数
		// compareTo ignores scale, so 10 and 10.00 count as equal. Example: reported 10 against 6
		// qualified, 1 concession, 1 scrapped, 1 repaired and 1 reworked gives a sum of 10, so the
		// check passes; with 5 qualified the sum is 9 and an error is added.
		if (completqty.compareTo(qualifyqty.add(concesionqty).add(scrappedqty).add(repairqty).add(reworkqty)) != 0) {
			addErrorMessage(this.dataEntities[i],
					String.format(ResManager.loadKDString(
							"第%s行分录为非产品检验的物料，“汇报数量”须满足条件：汇报数量=合格数量+让步接收数量+报废数量+返修数量+返工数量。",
							"POMMftorderReptBillValidator_6", "mmc-pom-opplugin", new Object[0]), j));
		}

	}

	/**
	 * 校验保存时生产工单分录是否存在
	 */
	private void checkMftOrderEntry(int i, DynamicObjectCollection sumentryColls,
			Map<Long, Map<String, Object>> mftordersMap) {
		for (DynamicObject sumentryDyObj : sumentryColls) {
			DynamicObject mftEntryObj = sumentryDyObj.getDynamicObject("manufactureentryid");
			// Rows that carry a loaded entry object are not checked here; only rows known by id
			// alone must appear in the queried map.
			if (null == mftEntryObj) {
				Long mftentryId = sumentryDyObj.getLong("mftentryid");
				Map<String, Object> orderMap = mftordersMap.get(mftentryId);
				// A found entry always has at least three keys, so a non-empty map means the entry
				// exists.
				if (null != orderMap && !orderMap.isEmpty()) {
					continue;
				}
				String info = String.format(
						ResManager.loadKDString("工单汇报单对应的生产工单第%s行不存在，操作失败。", "POMMftorderReptBillValidator_18",
								"mmc-pom-opplugin", new Object[0]),
						sumentryDyObj.getInt("manufacturerow")) + "\n";
				addErrorMessage(this.dataEntities[i], info); // 添加错误信息
				// Stops at the first missing entry, so a bill gets at most one such message
				// however many rows fail.
				return;
			}
		}
	}

	/**
	 * 查询生产工单分录的任务状态和业务状态，按分录id归集
	 */
	private Map<Long, Map<String, Object>> getMftorderMap(Set<Long> mftentryIDSet, List<DynamicObject> mftEntryObjList) {
		// With no ids and no objects the query is skipped and callers get an empty map, so every
		// lookup returns null.
		if (mftentryIDSet.isEmpty() && mftEntryObjList.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Long, Map<String, Object>> orderMap = new HashMap<>(16);
		// Loaded entries are mapped from their own fields without a query, keyed by the entry id.
		if (!mftEntryObjList.isEmpty()) {
			for (int i = 0; i < mftEntryObjList.size(); i++) {
				DynamicObject dy = mftEntryObjList.get(i);
				Map<String, Object> dataMap = new HashMap<>(4);
				dataMap.put("taskstatus", dy.getString("taskstatus"));
				dataMap.put("bizstatus", dy.getString("bizstatus"));
				dataMap.put("entryid", dy.getLong("id"));
				orderMap.put(dy.getLong("id"), dataMap);
			}
		}

		// The set may already include ids added by getXMftorderMap.
		if (!mftentryIDSet.isEmpty()) {
			// Matches on the entry id inside the work-order tree entries, so each returned row
			// describes one entry.
			QFilter qfilter = new QFilter("treeentryentity.id", "in", mftentryIDSet);
			try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-POMMftorderReptBillValidator-getMftorderMap",
					"pom_mftorder",
					"treeentryentity.taskstatus taskstatus ,treeentryentity.bizstatus bizstatus,treeentryentity.id mftEntryID",
					new QFilter[] { qfilter }, "")) {
				while (ds.hasNext()) {
					Row dsRow = ds.next();
					Map<String, Object> dataMap = new HashMap<>(4);
					dataMap.put("taskstatus", dsRow.getString("taskstatus"));
					dataMap.put("bizstatus", dsRow.getString("bizstatus"));
					dataMap.put("entryid", dsRow.getLong("mftEntryID"));
					orderMap.put(dsRow.getLong("mftEntryID"), dataMap);
				}
			}
		}

		return orderMap;
	}

	/**
	 * 查询引用生产工单分录的工单变更单，按生产工单分录id归集
	 */
	private Map<Long, List<Map<String, Object>>> getXMftorderMap(Set<Long> mftentryIDSet,
			List<DynamicObject> mftEntryObjList) {
		// Same empty-input shortcut as getMftorderMap; no query runs.
		if (mftentryIDSet.isEmpty() && mftEntryObjList.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Long, List<Map<String, Object>>> xorderMap = new HashMap<>(16);
		if (!mftEntryObjList.isEmpty()) {
			for (int i = 0; i < mftEntryObjList.size(); i++) {
				DynamicObject dy = mftEntryObjList.get(i);
				// Merges loaded entries into the caller's id set so one query covers both kinds of
				// row; the caller's set changes as a result.
				mftentryIDSet.add(dy.getLong("id"));
			}
		}

		// The source entry id is matched as text, so the Long ids are converted to strings first.
		QFilter qfilter = new QFilter("treeentryentity.srcbillentryid", "in",
				MftOrderReportUtils.convertLongToStringSet(mftentryIDSet));
		try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-POMMftorderReptBillValidator-getXMftorderMap",
				"pom_xmftorder", "org,billstatus,id,treeentryentity.srcbillentryid mftEntryID ", new QFilter[] { qfilter },
				"")) {
			while (ds.hasNext()) {
				Row dsRow = ds.next();
				Long mftEntryID = dsRow.getLong("mftEntryID");
				// Change orders are grouped by the entry they reference, one list per entry id. A
				// change-order entry that matches adds one element, so the same bill can appear
				// more than once in a list.
				List<Map<String, Object>> xorderList = xorderMap.get(mftEntryID);
				if (xorderList == null) {
					xorderList = new ArrayList<>(16);
				}
				Map<String, Object> dataMap = new HashMap<>(4);
				dataMap.put("billstatus", dsRow.getString("billstatus"));
				dataMap.put("id", dsRow.getLong("id"));
				dataMap.put("mftEntryID", mftEntryID);
				dataMap.put("org", dsRow.get("org"));
				xorderList.add(dataMap);
				// Putting the list back is needed only when it was just created, but it is
				// harmless for an existing list.
				xorderMap.put(mftEntryID, xorderList);
			}
		}

		return xorderMap;
	}
}
