/*
 * Runs after order report bills are generated from production orders. For each generated bill it
 * derives the book date from the report date and the bill's organization. It then sets the task
 * type of each summary entry from that entry's daily expense type.
 */
package kd.mmc.pom.opplugin.botp;

import java.util.Date;

import kd.bd.mpdm.business.helper.DateChangeProHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 运维生产订单上报单下推
 */
public class MROOrderToOrderReportPlugin extends AbstractConvertPlugIn {
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		for(ExtendedDataEntity extendedDataEntity : billDataEntitys) {
			Date reportDate  = extendedDataEntity.getDataEntity().getDate("reportdate");
			// The org must already be filled on the target bill, because its id is read directly
			// with no null check.
			Date bookDate = DateChangeProHelper.getBookDate(reportDate, extendedDataEntity.getDataEntity().getDynamicObject("org").getLong("id"));
			extendedDataEntity.setValue("bookdate", bookDate);
			
			//过账区分
			DynamicObjectCollection sumentrys = (DynamicObjectCollection) extendedDataEntity.getValue("sumentry");
			for(DynamicObject sumentry : sumentrys) {
				DynamicObject dailyexptype = sumentry.getDynamicObject("dailyexptype");
				if(null != dailyexptype) {
					// Type A maps to task type B and type B maps to C. Entries with any other
					// type, or with no daily expense type, keep their converted task type.
					if("A".equals(dailyexptype.getString("type"))) {//人工
						sumentry.set("tasktype", "B"); //生产加工
					}else if("B".equals(dailyexptype.getString("type"))) {//物料领用    
						sumentry.set("tasktype", "C"); //转序
					}	
				}
			}
		}
	}
}
