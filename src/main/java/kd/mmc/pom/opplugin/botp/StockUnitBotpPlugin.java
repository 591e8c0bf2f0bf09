/*
 * Multi-unit conversion plugin that prepares target stock bills in three stages. The query stage
 * adds the source fields rework, orderid and considerminbatch, and field mapping copies inventory,
 * base and auxiliary units from each row's material. afterConvert then optionally rounds base
 * quantities up to minimum batches, computes the auxiliary quantity and collects reworked source
 * entries. For each header it also sets settlement currency, owner type, outbound inventory status
 * and book date. The rework status rule relies on source bill tracking of the order ids read from
 * the source rows.
 */
package kd.mmc.pom.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.CloseDateHelper;
import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 多单位 转换插件
 */
public class StockUnitBotpPlugin extends AbstractConvertPlugIn {
	private static final Log logger = LogFactory.getLog(StockUnitBotpPlugin.class);

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// Adding these source fields is what lets afterConvert read their values from each
		// ConvertSource row via getFldProperties; the null checks there skip a rule whose property
		// is absent.
		e.addSrcField("rework");
		e.addSrcField("orderid");
		e.addSrcField("considerminbatch");
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		// Only fields with a value are copied, so a mapped unit survives when the material lacks
		// one; quantities are not touched here.
		ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
		if (entities == null || entities.length == 0) {
			return;
		}
		for (ExtendedDataEntity entity : entities) {
			DynamicObject dym = entity.getDataEntity();

			DynamicObject material = dym.getDynamicObject("material");
			if (material != null) {
				if (material.getDynamicObject("inventoryunit") != null) {
					entity.getDataEntity().set("unit", material.getDynamicObject("inventoryunit"));
				}
				DynamicObject masterId = material.getDynamicObject("masterid");
				if (masterId != null) {
					if (masterId.getDynamicObject("baseunit") != null) {
						DynamicObject baseunit = masterId.getDynamicObject("baseunit");
						entity.getDataEntity().set("baseunit", baseunit);
					}
					if (masterId.getDynamicObject("auxptyunit") != null) {
						entity.getDataEntity().set("unit2nd", masterId.getDynamicObject("auxptyunit"));
					}
				}
			}

		}
	}

	/**
	 * Rounds baseqty up to a whole number of minimum batches and then recomputes qty, and for the
	 * apply bill also the audit and unpicked quantities. It runs only for the three target types
	 * in billnames; all other types return unchanged.
	 */
	private void reCalBaseqty(DynamicObject masterId, DynamicObject dym) {
		String tgtMainType = getTgtMainType().toString();
		HashSet<String> billnames = new HashSet<>();
		String field = "baseqty";
		String unit = "baseunit";
		billnames.add("im_mdc_mftomreqapplybill");
		billnames.add("im_mdc_mftproorder");
		billnames.add("im_mdc_mftfeedorder");
		if (!billnames.contains(tgtMainType)) {
			return;
		}

		Object masterIdPkValue = masterId.getPkValue();
		DynamicObject useUnit = dym.getDynamicObject(unit);
		int precision = useUnit.getInt("precision");
		int precisionaccount = useUnit.getInt("precisionaccount");
		QFilter materialInfoFiliter = new QFilter("masterid", "=", masterIdPkValue);
		// Each bd_materialmftinfo row of the material master is applied in turn to the current
		// baseqty.
		DataSet dataSet = QueryServiceHelper.queryDataSet("query_bd_materialmftinfo", "bd_materialmftinfo",
				"minbatchnum,minbatchunit", materialInfoFiliter.toArray(), null);
		try {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				// A missing minimum batch defaults to 1, and a missing batch unit defaults to the
				// row's base unit.
				BigDecimal minBatch = next.getBigDecimal("minbatchnum") == null ? BigDecimal.ONE
						: next.getBigDecimal("minbatchnum");
				Long minBatchUnit = next.getLong("minbatchunit") == null
						? (Long) dym.getDynamicObject("baseunit").getPkValue()
						: next.getLong("minbatchunit");
				DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterIdPkValue, minBatchUnit,
						(Long) useUnit.getPkValue());
				// A zero numerator would make the divisor zero, so that row is skipped and baseqty
				// is left as is.
				if (muConv != null && muConv.getInt("numerator") != 0) {

					BigDecimal qty = dym.getBigDecimal(field);
					// The base quantity is expressed in batch units, divided by the batch size and
					// rounded up (rounding mode 2 is ceiling) to a whole count, then multiplied
					// back and scaled to the base unit's precision. With a 1:1 conversion, baseqty
					// 25 and minbatchnum 10 give 25/10 = 2.5, ceiling 3, so baseqty becomes 30.
					BigDecimal multy = qty.multiply(new BigDecimal(muConv.getInt("denominator")))
							.divide(minBatch.multiply(new BigDecimal(muConv.getInt("numerator"))), 0, 2);
					BigDecimal newBaseQty = multy.multiply(minBatch).multiply(new BigDecimal(muConv.getInt("numerator")))
							.divide(new BigDecimal(muConv.getInt("denominator")), precision, precisionaccount);
					dym.set(field, newBaseQty);

				}
			}
		} finally {
			if (dataSet != null)
			{
				dataSet.close();
			}
		}
		// Qty follows the new base quantity: it is converted through the material master when the
		// units differ and copied when they are the same.
		if (dym.getDynamicObject("unit") != null && dym.getDynamicObject("baseunit") != null) {
			if (!dym.getDynamicObject("unit").getPkValue().equals(dym.getDynamicObject("baseunit").getPkValue())) {
				dym.set("qty", BillUnitAndQtytHelper.getDesQtyConv(masterId, dym.getDynamicObject("baseunit"),
						dym.getBigDecimal("baseqty"), dym.getDynamicObject("unit")));
			} else {
				dym.set("qty", dym.getBigDecimal("baseqty"));
			}
		}
		// For the apply bill, the audit quantities equal the recomputed ones, and the unpicked
		// quantities are audit minus already used, with missing used values taken as zero;
		// auditqty 30 and useoutqty 12 give unpickqty 18.
		if ("im_mdc_mftomreqapplybill".equals(tgtMainType)) {
			dym.set("auditqty", dym.getBigDecimal("qty"));
			dym.set("auditbaseqty", dym.getBigDecimal("baseqty"));
			BigDecimal useoutqty = dym.getBigDecimal("useoutqty") == null ? BigDecimal.ZERO : dym.getBigDecimal("useoutqty");
			BigDecimal useoutbaseqty = dym.getBigDecimal("useoutbaseqty") == null ? BigDecimal.ZERO : dym.getBigDecimal("useoutbaseqty");
			dym.set("unpickqty", dym.getBigDecimal("auditqty").subtract(useoutqty));
			dym.set("unpickbaseqty", dym.getBigDecimal("auditbaseqty").subtract(useoutbaseqty));
		}
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
		Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		Set<Object> reworkEntrys = new HashSet<>(16);
		// First pass over entry rows handles min-batch rounding, the auxiliary quantity and rework
		// collection, each read from the first ConvertSource row of the entry.
		for (ExtendedDataEntity entity : entities) {
			DynamicObject wareOutEntry = entity.getDataEntity();
			DynamicObject material = wareOutEntry.getDynamicObject("material");
			if (material != null) {
				DynamicObject masterId = material.getDynamicObject("masterid");
				if (masterId != null) {
					// 源单考虑最小批量时，按最小批量的倍数重算基本数量
					DynamicProperty dynamicProperty = fldProperties.get("considerminbatch");
					DynamicProperty baseqtyProperty = fldProperties.get("baseqty");
					List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
					DynamicObject srcEntry = srcRows.get(0);
					if (dynamicProperty != null) {
						boolean considerMinBatch = (Boolean) dynamicProperty.getValue(srcEntry);
						if (considerMinBatch) {
							// Min-batch rounding runs before qtyunit2nd is computed, so the
							// auxiliary quantity reflects the rounded baseqty.
							reCalBaseqty(masterId, wareOutEntry);
						}
					}
					if (masterId.getDynamicObject("auxptyunit") != null) {
						BigDecimal baseQty = wareOutEntry.getBigDecimal("baseqty");
						long auxptyUnitId = masterId.getDynamicObject("auxptyunit").getLong("id");
						// The auxiliary quantity is derived from baseqty using auxptyunit, the
						// master's base unit and the master id.
						long baseUnitId = masterId.getDynamicObject("baseunit").getLong("id");
						long id = masterId.getLong("id");
						wareOutEntry.set("qtyunit2nd", UnitConvertHelper.calculateNewQty(baseQty, auxptyUnitId, baseUnitId, id, new StringBuilder()));
					}
				}
			}
			DynamicProperty dynamicProperty = fldProperties.get("rework");
			List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
			DynamicObject srcEntry = srcRows.get(0);
			if (dynamicProperty != null) {
				boolean rework = (Boolean) dynamicProperty.getValue(srcEntry);
				if (rework) {
					// Rework entries are keyed by srcbillentryid so the header pass can match each
					// target entry back to its source entry.
					reworkEntrys.add(wareOutEntry.get("srcbillentryid"));
				}
			}
		}
		String tgtMainType = getTgtMainType().toString();
		// Header-level entities of the target type; the loop gathers org, invscheme and order ids
		// so that currencies, schemes and source tracking are loaded once in bulk.
		ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		DynamicProperty orderidPro = fldProperties.get("orderid");
		Set<Long> orderIds = new HashSet<>(entitys.length);
		Set<Long> orgIds = new HashSet<>(entitys.length);
		Set<Long> invSchemeIds = new HashSet<>(entitys.length);
		for (int i = 0; i < entitys.length; i++) {
			DynamicObject obj = entitys[i].getDataEntity();
			if(obj.getDynamicObject("org")!=null)
			{
				orgIds.add(obj.getDynamicObject("org").getLong("id"));
			}
			if (obj.getDynamicObjectType().getProperties().containsKey("invscheme"))
			{
				if(obj.getDynamicObject("invscheme") != null)
				{
					invSchemeIds.add(obj.getDynamicObject("invscheme").getLong("id"));
				}
			}
			List<DynamicObject> srcRows = (List<DynamicObject>) entitys[i].getValue("ConvertSource");
			DynamicObject srcrow = srcRows.get(0);
			if (orderidPro != null) {
				if (orderidPro.getValue(srcrow) != null) {
					long orderid = Long.parseLong(orderidPro.getValue(srcrow).toString());
					orderIds.add(orderid);
				}
			}
		}
		// Direct source bills for all collected order ids, keyed by order id, feed
		// isSourceOrderRework for every entry.
		Map<Long, List<BFRow>> sourceBills = BFTrackerServiceHelper.findDirtSourceBills("pom_mftorder", orderIds.toArray(new Long[orderIds.size()]));
		Map<Long, Long> currencyMap = new HashMap<Long, Long>(128);
		if (CollectionUtils.isNotEmpty(orgIds)) {
			for (Long orgId : orgIds) {
				// Each org's base currency id comes from its currency and exchange rate table;
				// bd_currency objects for these ids are then loaded from cache in one call.
				currencyMap.put(orgId, InvBillBotpHelper.getCurrencyAndExRateTable(orgId).get("baseCurrencyID"));
			}
		}
		Set<Long> baseCurrencyIds = new HashSet<Long>(currencyMap.values());
		QFilter filter = new QFilter("id", "in", baseCurrencyIds);
		Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[] { filter });
		Map<Object, DynamicObject> invSchemeMap = InvBillBotpHelper.getInvScheme(invSchemeIds);
		// This fixed bd_invstatus record is the one required in the scheme's outbound statuses
		// below and assigned to rework entries.
		DynamicObject unqualifiedInvstatus = BusinessDataServiceHelper.loadSingleFromCache(1536101894978546688l, "bd_invstatus");
		for (int i = 0; i < entitys.length; i++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject obj = entity.getDataEntity();
			DynamicObject org1 = obj.getDynamicObject("org");
			if(org1!=null) {
				Long currencyId = currencyMap.get(org1.getLong("id"));
				obj.set("settlecurrency", bdCurrency.get(currencyId));
			}
			// Only targets with an invscheme field get owner type and outbound status; others go
			// straight to the book date.
			if (obj.getDynamicObjectType().getProperties().containsKey("invscheme")) {
				if (obj.getDynamicObject("invscheme") != null) {
					DynamicObjectCollection billEntry = obj.getDynamicObjectCollection("billentry");
					DynamicObject invScheme = invSchemeMap.get(obj.getDynamicObject("invscheme").getPkValue());
					// The scheme's outbound owner type is copied to the header and to every entry.
					obj.set("supplyownertype", invScheme.get("outownertype"));
					DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
					List<DynamicObject> outinvtypeisdefault = outInvTypeEntry.stream().filter(row -> row.getBoolean("outinvtypeisdefault")).collect(Collectors.toList());
					DynamicObjectCollection outInvStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
					List<Object> outinvstatus = outInvStatusEntry.stream()
							.map(row -> row.getDynamicObject("outinvstatus")
									.getPkValue()).collect(Collectors.toList());
					List<DynamicObject> outinvstatusisdefault = outInvStatusEntry.stream()
							.filter(row -> row.getBoolean("outinvstatusisdefault"))
							.collect(Collectors.toList());
					for (DynamicObject dynamicObject : billEntry) {
						dynamicObject.set("outownertype", invScheme.get("outownertype"));
						// This result depends only on the header's first source row, so it is the
						// same for every entry of one header.
						boolean sourceOrderRework = isSourceOrderRework(entity, orderidPro, sourceBills);
						Object entryPk = dynamicObject.get("srcbillentryid");
						// 判断1:源单是重完工 且 源单表体的ID在返工列表中
						if (sourceOrderRework && reworkEntrys.contains(entryPk)) {
							// 判断2:库存事务的出库库存状态须包含不良状态
							if (!outinvstatus.contains(1536101894978546688L)) {
								// A scheme lacking the fixed status aborts the whole conversion
								// with a business exception naming the scheme.
								throw new KDBizException(new ErrorCode("convert exception", String.format(
										ResManager.loadKDString("返工领料出库时库存事务（%1$s）的出库库存状态无“不良”状态值。", "StockUnitBotpPlugin_0",
												"mmc-pom-opplugin", new Object[0]),
										invScheme.get("name"))));
							}
							dynamicObject.set("outinvstatus", unqualifiedInvstatus);
							// Rework entries keep the fixed status and skip the default status
							// assignment.
							continue;
						}
						// Other entries take the first default outbound status of the scheme; with
						// no default, they keep their current value.
						if (CollectionUtils.isNotEmpty(outinvstatusisdefault)) {
							dynamicObject.set("outinvstatus", outinvstatusisdefault.get(0).get("outinvstatus"));
						}
					}
				}
			}

			// The book date is initialised for every header, whatever its scheme.
			CloseDateHelper.initBookDate(tgtMainType, obj, getSrcMainType());
		}
	}

	/**
	 * Returns true when the order id on the header's first source row has a direct source row
	 * whose main table belongs to entity pom_mftorder; an empty map, a missing or zero order id,
	 * or no tracked rows give false.
	 */
	private boolean isSourceOrderRework(ExtendedDataEntity entity, DynamicProperty orderidPro,
			Map<Long, List<BFRow>> sourceBills) {
		if (sourceBills == null || sourceBills.size() < 1) {
			return false;
		}
		List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
		DynamicObject srcrow = srcRows.get(0);
		long orderid = 0l;
		if (orderidPro != null) {
			if (orderidPro.getValue(srcrow) != null) {
				orderid = Long.parseLong(orderidPro.getValue(srcrow).toString());
			}
		}
		if (orderid != 0) {
			List<BFRow> bfRows = sourceBills.get(orderid);
			if (bfRows == null || bfRows.size() < 1) {
				return false;
			}
			for (BFRow bfRow : bfRows) {
				BFRowId sId = bfRow.getSId();
				Long mainTableId = sId.getMainTableId();
				// Each source row's main table id is resolved to its table definition to read the
				// entity number, and the first match returns.
				TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
				String entityNumber = tableDefine.getEntityNumber();
				if (StringUtils.equals("pom_mftorder", entityNumber)) {
					return true;
				}
			}
		}
		return false;
	}
}
