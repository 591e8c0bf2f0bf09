/*
 * Checks that each MRO order row's page number exists among the pages of the row's work card. Some
 * rows are skipped: those without a card, those whose card has no pages, and those whose card has
 * process type C on a bill with an order type. Every other row whose page is not found adds one
 * message naming that page.
 */
package kd.mmc.pom.opplugin.mro.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MROOrderPageseqValidator extends AbstractValidator {
    public void validate() {
        this.validatePageSeq();
    }
    private void validatePageSeq() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("treeentryentity");
            for(DynamicObject row : entry) {
                // Reset for each row so that a match on one row cannot carry into the next.
                boolean ispage = false;
                DynamicObject workcard = row.getDynamicObject("workcard");
                if (workcard != null) {
                    String processType = workcard.getString("processtype");
                    //有工单类型且工卡工艺类型为C时不校验工卡页码
                    if(bill.getDynamicObject("mroordertypeid")!=null&&processType.equals("C")){
                        continue;
                    }else{
                        String pageseq = row.getString("pageseq");
                        DynamicObjectCollection pages = workcard.getDynamicObjectCollection("pageentity");
                        // A work card with no pages has nothing to check against, so only this row
                        // is skipped. Later rows and later bills in the batch are still checked.
                        if (pages.isEmpty()) {
                            continue;
                        }
                        for(DynamicObject page : pages){
                            String cardpage = page.getString("pageseq");
                            // Matching is exact string equality. Example: row page "3" against
                            // card pages "1", "2", "3" matches on the third and stops, while "03"
                            // matches none and is reported.
                            if(cardpage.equals(pageseq)){
                                ispage =true;
                                break;
                            }
                        }
                        if(!ispage) {
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("页码%1$s在工卡中不存在，请修改。", "MROOrderPageseqValidator_0", "mmc-pom-opplugin", new Object[0]), pageseq));
                        }
                    }


                }

            }
        }
    }
}
