/*
 * Fills in the task cards that the conversion builds from a work order. It reads the order type
 * from the first source row, and for support or part card types it queries the planned hours of
 * the order tree entry that the card's mftentryseq points to. That value, or zero for any other
 * type, goes into actplantotalqty and actqty of every activity subentry under every process row.
 * For pom_mronrc orders each process row also gets the system process group and source type E.
 */
package kd.mmc.pom.opplugin.botp;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;

/**
 * 功能描述：非例行工单到工卡的转换服务
 */
public class NrMroOrderToMroTech extends AbstractConvertPlugIn{
	
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		// Adding entitytype to the source query is what lets afterConvert read it from the source
		// row later; without it the type would be missing and no branch below would match.
		e.addSrcField("entitytype");// 工单类型字段
		e.addSrcField("billno");// 单据编号字段
	}
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		// 目标单据实体标识
		String targetEntityNumber = this.getTgtMainType().getName();
		// 获取单据包
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet()
				.FindByEntityKey(targetEntityNumber);

		for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
			DynamicObject pushbill = extendedDataEntity.getDataEntity();// 目标单数据包
			// 源单据数据包
			Object sourceRows = extendedDataEntity.getValue("ConvertSource");

			// Target bills that carry no ConvertSource rows are left exactly as the conversion
			// produced them.
			if (sourceRows == null) {
				continue;
			}
			@SuppressWarnings("unchecked")
			List<DynamicObject> srcRows = (List<DynamicObject>)sourceRows;
			if (srcRows == null || srcRows.isEmpty()) {
				continue;
			}
			DynamicObject orderbill = srcRows.get(0); // 取出第一个源单据包对象
			String billentitytype = orderbill
					.getString(e.getFldProperties().get("entitytype"));// 工单类型
			
			// The id of the order tree entry referenced by mftentryseq becomes the filter key for
			// the planned-hours query below.
			Object orderEntryId = pushbill.getDynamicObject("mftentryseq").getPkValue();
			if(null == orderEntryId) {
				continue;
			}
			// 其他作业人工成本、其他作业人工成本（外）、打包人工成本 
			BigDecimal actplantotalqty = BigDecimal.ZERO;
			BigDecimal actqty = BigDecimal.ZERO;
			
			// Only these two card types query planned hours; for any other type both quantities
			// stay zero.
			if("pom_mrosupportcard".equals(billentitytype) || "pom_mropartcard".equals(billentitytype)) {
				// 对工作卡、件卡带出其他作业人工成本、其他作业人工成本（外）、打包人工成本 
				QFilter filters = new QFilter("treeentryentity.id","=", orderEntryId); // 工单内码
				try(DataSet dataSet = QueryServiceHelper.queryDataSet("NrMroOrderToMroTech","pom_mroorder",
						"treeentryentity.planhours",        // 计划工时
						filters.toArray(),
						null)){
					
					// Both quantities take the same planhours value, and if several rows come
					// back, the last row read wins.
					for (Row row : dataSet) {
						actplantotalqty = row.getBigDecimal("treeentryentity.planhours");
						actqty = row.getBigDecimal("treeentryentity.planhours");
					}		
				}	
			}
			
			DynamicObjectCollection proentryentitycols = pushbill.getDynamicObjectCollection("oprentryentity"); //工序信息
			for (DynamicObject proentryentity : proentryentitycols) {
				// The process group is recomputed from the whole card for each process row, so
				// every row gets the same group and source type E.
				if("pom_mronrc".equals(billentitytype)) {
					DynamicObject progroup = MRONRCUtils.getSysProgroup(pushbill);
					proentryentity.set("oprprocessgroup", progroup);//工序组
					proentryentity.set("oprsourcetype", "E"); // 工序来源
				}
				// 带出的同时新增作业相关信息 
				DynamicObjectCollection actsubentryentityCols = proentryentity.getDynamicObjectCollection("actsubentryentity"); // 作业相关信息
				for (DynamicObject actsubentryentity : actsubentryentityCols) {
					actsubentryentity.set("actplantotalqty", actplantotalqty); // 其他作业人工成本
					actsubentryentity.set("actqty", actqty); // 其他作业人工成本（外）
				}
				
				
			}
			
		}

		
	}
	
}
