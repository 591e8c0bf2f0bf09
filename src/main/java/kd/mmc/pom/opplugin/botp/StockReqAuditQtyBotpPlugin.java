/*
 * Fills audit quantities on each billentry row of a converted target bill after field mapping. For
 * rows with a material, it takes the unit from the material's inventory unit and the second unit
 * from the master's auxptyunit. It then copies baseqty into auditbaseqty and derives auditqty from
 * it in the row's unit.
 */
package kd.mmc.pom.opplugin.botp;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public class StockReqAuditQtyBotpPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {

		ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
		if (entities == null || entities.length == 0) {
			return;
		}

		for (ExtendedDataEntity entity : entities) {

			DynamicObject dym = entity.getDataEntity();
			DynamicObject material = dym.getDynamicObject("material");
			if (material != null) {
				dym.set("unit", material.getDynamicObject("inventoryunit"));
				DynamicObject masterId = material.getDynamicObject("masterid");
				if (masterId != null) {
					if (masterId.getDynamicObject("auxptyunit") != null)
					{
						dym.set("unit2nd", masterId.getDynamicObject("auxptyunit"));
					}
					// Both units must be present; baseunit is read as already mapped, since this
					// method never sets it.
					if (dym.getDynamicObject("unit") != null && dym.getDynamicObject("baseunit") != null)
					{
						BigDecimal baseqty = dym.getBigDecimal("baseqty") == null ? BigDecimal.ZERO:dym.getBigDecimal("baseqty");
						dym.set("auditbaseqty", baseqty);
						// Unequal units convert the base quantity through the material master;
						// equal units reuse it, so baseqty 12 with identical units gives auditqty
						// 12.
						if (!dym.getDynamicObject("unit").getPkValue().equals(dym.getDynamicObject("baseunit").getPkValue())) {
							dym.set("auditqty", BillUnitAndQtytHelper.getDesQtyConv(masterId, dym.getDynamicObject("baseunit"),
									dym.getBigDecimal("auditbaseqty"), dym.getDynamicObject("unit")));
						}
						else {
							dym.set("auditqty", dym.getBigDecimal("auditbaseqty"));
						}
					}
				}
			}
			
		}

	}
}
