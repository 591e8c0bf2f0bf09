/*
 * Validates each manufacturing order change bill on save and submit. A bill with no rows in
 * treeentryentity gets an error. So does a bill in which any row's source order row is also
 * referenced by another change bill whose status is not "C". The per-row check collects 1-based
 * row numbers into a list reused across the loop, and the bill's single error names them all.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单变更单保存提交校验
 */
public class XMftOrderSaveAndSubmitOnAddVaOp extends AbstractValidator {

    @Override
    public void validate() {
        List<Integer> commonCheckList = new ArrayList<Integer>();  //通用校验箩筐

        for (int i = 0; i < dataEntities.length; i++) {
            // Cleared for each bill so that row numbers from an earlier bill are not reported
            // again.
            commonCheckList.clear();
            DynamicObject xMftorderchange = dataEntities[i].getDataEntity();
            DynamicObjectCollection xMftEntry = xMftorderchange.getDynamicObjectCollection("treeentryentity");
            // An empty bill is flagged but checking continues, and the row check below then finds
            // nothing.
            if(xMftEntry.getRowCount()<=0){
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("变更单分录为空，保存失败。", "XMftOrderSaveAndSubmitOnAddVaOp_0", "mmc-pom-opplugin", new Object[0]));
            }

            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.
                    getPmAppParameterMap((Long) xMftorderchange.getDynamicObject("org").getPkValue(), "pom_xmftorder");
            Boolean isMftOrderCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftorderctrlbusexe");


            //通用校验
            //判断此条分录之前是否存在还未【审核】的变更单
            checkExistsUnauditChange(xMftEntry, commonCheckList);
            if(!commonCheckList.isEmpty()){
                // List.toString renders the rows in brackets; for example, rows 1 and 3 give "[1,
                // 3]".
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%s行分录存在未审核的变更单。",
                        "XMftOrderSaveAndSubmitOnAddVaOp_1", "mmc-pom-opplugin", new Object[0]), commonCheckList.toString()));
            }
        }

    }

    private void checkExistsUnauditChange(DynamicObjectCollection entry, List<Integer> rowList) {
        int entrycount = entry.getRowCount();
        for(int i=0;i<entrycount;i++){
            DynamicObject entryRow = entry.get(i);
            Object object = entryRow.get("srcbillentryid");
            if(!StringUtils.isBlank(object)){
                //查询同一来源分录的其他未审核变更单
                QFilter filter = new QFilter("treeentryentity.srcbillentryid", "=", object);
                filter.and(new QFilter("billstatus", "!=", "C"));
                // Without excluding this row's own id, a row already saved on an unaudited bill
                // would match itself and always fail.
                filter.and(new QFilter("treeentryentity.id", "!=", entryRow.getPkValue()));//排除本条分录
                boolean exists = QueryServiceHelper.exists("pom_xmftorder", new QFilter[]{filter});
                if(exists){
                    rowList.add(1+i);
                }
            }
        }
    }
}
