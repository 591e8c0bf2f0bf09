/*
 * After field mapping, sets unit, base unit, second unit and qty on each billentry row from its
 * material, deriving qty from baseqty in the row's unit. For target bills other than
 * im_mdc_mftomreqapplybill, it then fills an empty professiona header field from the current
 * user's mpdm_manuperson record. The row pass and the header pass are independent; the early
 * return only skips the header pass.
 */
package kd.mmc.pom.opplugin.botp;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class StockReqQtyBotpPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {

		ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
		// A missing entry set becomes an empty array, so the row loop is skipped but the header
		// pass below still runs.
		if (entities == null) {
			entities = new ExtendedDataEntity[0];
		}
		for (ExtendedDataEntity entity : entities) {

			DynamicObject dym = entity.getDataEntity();
			DynamicObject material = dym.getDynamicObject("material");
			if (material != null) {
				// The inventory unit is written even when it is null, which then skips the qty
				// step below.
				dym.set("unit", material.getDynamicObject("inventoryunit"));
				DynamicObject masterId = material.getDynamicObject("masterid");
				if (masterId != null) {
					dym.set("baseunit", masterId.getDynamicObject("baseunit"));
					if (masterId.getDynamicObject("auxptyunit") != null)
					{
						dym.set("unit2nd", masterId.getDynamicObject("auxptyunit"));
					}
					if (dym.getDynamicObject("unit") != null && dym.getDynamicObject("baseunit") != null)
					{
						// Qty is converted from baseqty through the material master only when the
						// units differ; otherwise it equals baseqty.
						if (!dym.getDynamicObject("unit").getPkValue().equals(dym.getDynamicObject("baseunit").getPkValue())) {
							dym.set("qty", BillUnitAndQtytHelper.getDesQtyConv(masterId, dym.getDynamicObject("baseunit"),
									dym.getBigDecimal("baseqty"), dym.getDynamicObject("unit")));
						}
						else{
							dym.set("qty", dym.getBigDecimal("baseqty"));
						}
					}
				}
			}
		}
		String tgtMainType = getTgtMainType().toString();
		if (StringUtils.equals("im_mdc_mftomreqapplybill", tgtMainType)) {
			return;
		}
		ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		Long currentUserId = UserServiceHelper.getCurrentUserId();
		// The record is looked up once by the current user id, and its professiona is shared by
		// every header.
		DynamicObject manuPerson = BusinessDataServiceHelper.loadSingle("mpdm_manuperson",
				"user,currentsection,professiona", new QFilter[] { new QFilter("user", "=", currentUserId) });

		if (manuPerson != null) {
			for (int i = 0; i < entitys.length; i++) {
				ExtendedDataEntity entity = entitys[i];
				DynamicObject obj = entity.getDataEntity();
				// Not every target type has professiona, so the property is checked before it is
				// read, and only an empty value is overwritten.
				if (obj.getDynamicObjectType().getProperties().containsKey("professiona")) {
					DynamicObject professiona = obj.getDynamicObject("professiona");
					if (professiona == null) {
						obj.set("professiona", manuPerson.get("professiona"));
					}
				}
			}
		}
	}
}
