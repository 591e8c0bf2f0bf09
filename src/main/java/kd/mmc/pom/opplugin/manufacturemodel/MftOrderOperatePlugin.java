/*
 * Keeps derived and linked data on manufacturing order entries in step with a save-type operation.
 * Before the transaction, it recomputes each entry's unreportqty from qty, reportqty and
 * repairqty. Inside the transaction, for pom_mftorder, it finds entry ids still stored in the
 * database but gone from the submitted orders and removes their cached child orders. After the
 * transaction, it fills an empty work center or scheduler from the entry's manufacturing version
 * record and updates the orders. onPreparePropertys declares the entry fields these steps read and
 * write.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;
import kd.mmc.pom.common.mftorder.utils.PomDyObjUtil;

import org.apache.commons.lang.StringUtils;

public class MftOrderOperatePlugin extends AbstractOperationServicePlugIn {


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("treeentryentity");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("reportqty");
		e.getFieldKeys().add("repairqty");
		e.getFieldKeys().add("unreportqty");
		e.getFieldKeys().add("scheduler");
		e.getFieldKeys().add("workcenter");
		e.getFieldKeys().add("manuversion");

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length < 1) {
			return;
		}
		BigDecimal QTY;
		BigDecimal reportQty ;
		BigDecimal repairQty ;
		BigDecimal unReportQty = BigDecimal.ZERO;
		for (DynamicObject order : dataEntities) {
			DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject entry : entrys) {
				//数量
				QTY = entry.getBigDecimal("qty");
				//累计入库
				reportQty = entry.get("reportqty") == null ? BigDecimal.ZERO : entry.getBigDecimal("reportqty");
				//累计完修
				repairQty =  entry.get("repairqty") == null ? BigDecimal.ZERO : entry.getBigDecimal("repairqty");
				//计算未入库（工单数量-累计入库+累计完修）
				// 定义不能小于0
				unReportQty = ( QTY.subtract(reportQty).add(repairQty));
				// Example: qty 100, reportqty 120 and repairqty 5 give 100 - 120 + 5 = -15, which
				// is clamped to 0. Qty 100, reportqty 30 and repairqty 5 give 75. A null reportqty
				// or repairqty counts as zero.
				unReportQty= unReportQty.compareTo(BigDecimal.ZERO) < 0 ?  BigDecimal.ZERO : unReportQty;
				entry.set("unreportqty", unReportQty);
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length < 1) {
			return;
		}
		// 生产工单：如果物理删除分录，则需要删除该分录在缓存中对应的下级
		Set<Object> idSet = new HashSet<>(dataEntities.length);
		// Entry ids from all submitted orders share one set, so a stored entry counts as deleted
		// only if no submitted order still holds its id.
		Set<Object> entryidSet = new HashSet<>(dataEntities.length * 3);
		String eneityName = dataEntities[0].getDataEntityType().getName();
		for (DynamicObject order : dataEntities) {
			idSet.add(order.getPkValue());
			DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject entry : entrys) {
				entryidSet.add(entry.getPkValue());
			}
		}
		// The deleted-entry lookup and the cache cleanup run only for pom_mftorder. Other entity
		// names skip both.
		if(StringUtils.equals("pom_mftorder", eneityName)){
			// 生产工单：查询真正被删除的分录ID
			Set<Object> deleteEntryids = this.getUnExistsEntryIDSet(idSet, entryidSet, eneityName);
			// 有被真删的分录
			if(deleteEntryids.size() > 0){
				// The caches for the order entity and for om_mftorder are cleared with the same
				// order ids and deleted entry ids.
				OrderGenChildOrderUtils.batchDeleteChildOrder(eneityName, idSet, deleteEntryids);
				OrderGenChildOrderUtils.batchDeleteChildOrder("om_mftorder", idSet, deleteEntryids);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Long> manuVersionIds = new ArrayList<>(16);
		//一张工单的某个分录行上的版本
		HashMap<Long,Object> workCenterFormVersion = new HashMap<Long, Object>(16);
		HashMap<Long,Object> personFormVersion = new HashMap<>(16);
		// setDataMap fills all three collections in place. manuVersionIds drives a single query,
		// and the two maps link each version id to its work center and person values.
		setDataMap(dataEntities, manuVersionIds, workCenterFormVersion, personFormVersion);
		Long manuVersionId;
		DynamicObject workCenter;
		DynamicObjectCollection treeentryentity;
		for(DynamicObject dataEntity: dataEntities){
			treeentryentity = dataEntity.getDynamicObjectCollection("treeentryentity");
			for(DynamicObject entry: treeentryentity){
				Object manuVersion = entry.get("manuversion");
				manuVersionId = PomDyObjUtil.getDyObjId(manuVersion);
				workCenter = entry.getDynamicObject("workcenter");
				DynamicObject person = entry.getDynamicObject("scheduler");
				// A blank field is filled only when a manufacturing version is set, and existing
				// values are kept. If the version id was not among the rows the query returned,
				// the map gives null and the field stays empty.
				if(manuVersion != null && workCenter == null){
					entry.set("workcenter", workCenterFormVersion.get(manuVersionId));
				}
				if(manuVersion != null && person == null){
					entry.set("scheduler", personFormVersion.get(manuVersionId));
				}
			}
		}
		// This runs after the main transaction, so the filled values are written by a separate
		// update of all orders, whether or not any field changed.
		SaveServiceHelper.update(dataEntities);
	}

	private void setDataMap(DynamicObject[] dataEntities, List<Long> manuVersionIds,
			HashMap<Long, Object> workCenterFormVersion, HashMap<Long, Object> personFormVersion) {
		Long manuVersionId;
		DynamicObjectCollection treeentryentity;
		for(DynamicObject dataEntity: dataEntities){
			treeentryentity = dataEntity.getDynamicObjectCollection("treeentryentity");
			for(DynamicObject entry: treeentryentity){
				Object manuVersion = entry.get("manuversion");
				manuVersionId = PomDyObjUtil.getDyObjId(manuVersion);
				// Only non-empty version ids are collected. When several entries share a version,
				// its id appears in the list more than once.
				if (PomDyObjUtil.isNotEmptyId(manuVersionId)) {
					manuVersionIds.add(manuVersionId);
				}
			}
		}

		//获取单据上所有的版本工作中心
		if (!CollectionUtils.isEmpty(manuVersionIds)) {
			QFilter filter = new QFilter("id", "in", manuVersionIds);
			// One query reads id, workcenter and person from pdm_manuversion for all collected
			// ids, and try-with-resources closes the DataSet.
			try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_manuversion","id,workcenter,person",filter.toArray(),null  )){
				for (Row row : ds) {
					Long id = row.getLong("id");
					Object workcenter = row.get("workcenter");
					Object person = row.get("person");
					workCenterFormVersion.put(id, workcenter);
					personFormVersion.put(id, person);
				}
			}
		}
	}

	/**
	 * Returns the entry ids stored in the database for the given orders that are missing from
	 * entryidSet. The result is an empty set when idSet is null or empty.
	 */
	private Set<Object> getUnExistsEntryIDSet(Set<Object> idSet, Set<Object> entryidSet, String eneityName) {
		// 存放被删除的分录ID
		Set<Object> deleteEntryids = new HashSet<>(16);
		if(idSet == null || idSet.isEmpty()){
			return deleteEntryids;
		}

		// 1.先查库中工单ID对应的分录
		QFilter[] idQFilters = new QFilter[] { new QFilter("id", "in", idSet) };
		// Selecting id and treeentryentity.id yields one row per stored entry, so each stored
		// entry id is checked once. Example: stored entries 1, 2 and 3 with submitted entries 1
		// and 3 give {2}.
		try(DataSet ds = QueryServiceHelper.queryDataSet(MftOrderOperatePlugin.class.getName() + "-getUnExistsEntryIDSet", eneityName, "id,treeentryentity.id", idQFilters, null)){
			Row idRow = null;
			Object etnryid;
			// 2.库中存在的分录ID，比较入参中传来的分录ID
			while(ds.hasNext()){
				idRow = ds.next();
				etnryid = idRow.get("treeentryentity.id");
				if(!entryidSet.contains(etnryid)){
					// 入参Set中不包含，表示被真删
					deleteEntryids.add(etnryid);
				}
			}
		}
		return deleteEntryids;
	}
}
