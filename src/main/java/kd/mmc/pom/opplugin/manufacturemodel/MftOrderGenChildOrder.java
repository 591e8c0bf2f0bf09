/*
 * Checks a request to generate a child order from one manufacturing order entry. The plugin loads
 * bill number, org, tree entries, status, transaction type, entry sequence and product type, then
 * registers a nested validator. The validator matches the entry ids listed in the
 * billSelectRowList option against the loaded entries. It reports suspended or closed rows,
 * rejects more than one selected main-product row and rejects selections holding only co- or
 * by-product rows. It writes the remaining main-row ids back as the passId option for the steps
 * that follow.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MftOrderGenChildOrder extends AbstractOperationServicePlugIn {
	private static Log logger = LogFactory.getLog(MftOrderGenChildOrder.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("treeentryentity");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("transactiontype");
		e.getFieldKeys().add("treeentryentity.seq");
		e.getFieldKeys().add("producttype");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MftOrderGenChildOrderValidator());
	}

	private static class MftOrderGenChildOrderValidator extends AbstractValidator {

		@Override
		public void validate() {
			// billSelectRowList is read as a JSON list of entry ids. Loaded entries whose id is
			// not in that list play no part below.
			String billSelectRowList = this.getOption().getVariableValue("billSelectRowList");
			List<Long> jsonToList = JsonUtils.jsonToList(billSelectRowList);
			Set<Long> entryIds = new HashSet<Long>(jsonToList);
			Set<Long> passIds = new HashSet<>(16);
			Set<Long> otherIds = new HashSet<>(16);
			for (ExtendedDataEntity extend: dataEntities) {
				DynamicObject order = extend.getDataEntity();
				DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject orderEntry : orderEntrys) {
					String producttype = orderEntry.getString("producttype");
					long orderEntryid = orderEntry.getLong("id");
					// Only selected entries count. A selected row whose product type is MAIN goes
					// to passIds, and a selected row of any other product type goes to otherIds.
					if (entryIds.contains(orderEntryid)) {
						if (StringUtils.equals(ManuBillProductTypeEnum.MAIN.getValue(), producttype)) {
							// The id is recorded before the status check. A suspended or closed
							// main row therefore still counts toward the single-selection rule and
							// stays in passId, next to its error message.
							passIds.add(orderEntryid);
							// 已挂起(B)或已关闭(C)的分录不允许生成下级工单
							Object seq = orderEntry.get("seq");
							String bizstatus = orderEntry.getString("bizstatus");
							if (StringUtils.equals("B", bizstatus)) {
								this.addErrorMessage(extend,
										String.format(ResManager
												.loadKDString("分录第%1$s行已挂起，不允许生成下级工单。",
														"MftOrderGenChildOrder_2", "mmc-pom-opplugin", new Object[0]),
												seq));
							} else if (StringUtils.equals("C", bizstatus)) {
								this.addErrorMessage(extend,
										String.format(ResManager
												.loadKDString("分录第%1$s行已关闭，不允许生成下级工单。",
														"MftOrderGenChildOrder_3", "mmc-pom-opplugin", new Object[0]),
												seq));
							}

						} else {
							// 联副产品行不支持生成下级工单
							otherIds.add(orderEntryid);
						}
					}
				}
			}
			// 若多选生成下级工单，则显示错误提示信息：不支持批量生成下级工单
			if (passIds.size() > 1) {
				// Example: selecting main rows on two different orders makes passIds size 2. Every
				// order in the batch then receives the batch error, not only the orders holding
				// those rows.
				for (ExtendedDataEntity extend : dataEntities) {
					this.addErrorMessage(extend, ResManager.loadKDString("不支持批量生成下级工单。", "MftOrderGenChildOrder_0", "mmc-pom-opplugin", new Object[0]));
				}
				//校验失败，则清除校验通过的主行
				passIds.clear();
			}
			// passIds is empty here either because no main row was selected or because the check
			// above cleared it. In both cases any selected co- or by-product row puts the error on
			// every order.
			if (passIds.isEmpty() && !otherIds.isEmpty()) {
				for (ExtendedDataEntity extend : dataEntities) {
					// 不支持生产工单联副产品生成下级工单
					this.addErrorMessage(extend, ResManager.loadKDString("不支持生产工单联副产品生成下级工单。", "MftOrderGenChildOrder_1",
							"mmc-pom-opplugin", new Object[0]));
				}
			}
			// passId is always written, even as an empty JSON array, so later steps see it whether
			// or not validation passed.
			String jsonString = SerializationUtils.toJsonString(passIds);
			this.getOption().setVariableValue("passId", jsonString);
		}
	}
}
