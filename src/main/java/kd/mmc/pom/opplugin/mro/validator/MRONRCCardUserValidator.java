/*
 * Checks, on save and submit, that each tree-entry row of a bill has a card issuer and that the
 * issuer is authorised when the bill's organisation turns authorisation on. getUserManuPersMap
 * runs first over the whole batch. It gathers the current user and each row issuer's user into one
 * list and fetches their authorisation flags in a single MRONRCUtils call. validate then reads
 * that shared map row by row, while the authorisation switch is read per bill from its org.
 */
package kd.mmc.pom.opplugin.mro.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;

public class MRONRCCardUserValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operate = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The current user is checked in place of the issuer when a row under authorisation leaves
        // carduser empty.
        Long userId= UserServiceHelper.getCurrentUserId();

        // The map is built before the operation check, so it is fetched for any operation. It
        // always holds a key for the current user.
        Map<Long,Boolean> userIsSwsAndNrcSeal=getUserManuPersMap(dataEntities);
        // Any other operation key leaves every bill unchecked.
        if (StringUtils.equals(operate, "submit") || StringUtils.equals(operate, "save")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject mronrc = dataEntity.getDataEntity();
                DynamicObject org=mronrc.getDynamicObject("org");
                // Authorisation is decided per bill by its own org, so one batch can mix both rule
                // sets.
                Boolean sysIsAuth= MRONRCUtils.getSysIsAuth(org);
                DynamicObjectCollection billentry = mronrc.getDynamicObjectCollection("treeentryentity");
                // Each failing row adds its own message, so one bill can collect several identical
                // messages.
                for (DynamicObject entry : billentry) {
                    DynamicObject entrycarduser= entry.getDynamicObject("carduser");
                    // Rule one: with authorisation on, an issuer set on the row must have a user
                    // mapped to true. Example: an issuer whose user 1001 is mapped to false, or is
                    // absent from the map, gives the issuer-not-authorised message.
                    if(sysIsAuth&&null!=entrycarduser){
                        DynamicObject userInfo= entrycarduser.getDynamicObject("user");
                        // An issuer with no linked user is refused outright under authorisation.
                        if(null==userInfo||null==userIsSwsAndNrcSeal){
                            String errormsg = String.format(ResManager.loadKDString("出卡者非授权人员，不允许%1$s。", "MRONRCCardUserValidator_0",
                                    "mmc-pom-opplugin", new Object[0]), getOperationName());
                            this.addErrorMessage(dataEntity, errormsg);
                        }
                        if((null!=userInfo&&null!=userIsSwsAndNrcSeal)
                                &&(null==userIsSwsAndNrcSeal.get(userInfo.getPkValue())||!userIsSwsAndNrcSeal.get(userInfo.getPkValue()))){
                            String errormsg = String.format(ResManager.loadKDString("出卡者非授权人员，不允许%1$s。", "MRONRCCardUserValidator_0",
                                    "mmc-pom-opplugin", new Object[0]), getOperationName());
                            this.addErrorMessage(dataEntity, errormsg);
                        }
                    }
                    // Rule two: with authorisation off, only the presence of an issuer is required
                    // and its user is never checked.
                    if(!sysIsAuth&&null==entrycarduser){
                        String errormsg = String.format(ResManager.loadKDString("出卡者为空，不允许%1$s。", "MRONRCCardUserValidator_2",
                                "mmc-pom-opplugin", new Object[0]), getOperationName());
                        this.addErrorMessage(dataEntity, errormsg);
                    }
                    // Rule three: with authorisation on and no issuer, the current user must be
                    // authorised instead. The current user is always a key in the map, so this
                    // lookup does not return null.
                    if(sysIsAuth&&null==entrycarduser&&null!=userIsSwsAndNrcSeal
                            &&!userIsSwsAndNrcSeal.get(userId)){
                        String errormsg = String.format(ResManager.loadKDString("出卡者为空，当前操作人没有授权，不允许%1$s。", "MRONRCCardUserValidator_1",
                                "mmc-pom-opplugin", new Object[0]), getOperationName());
                        this.addErrorMessage(dataEntity, errormsg);
                    }
                }
            }
        }
    }

    /**
     * Builds the user id to flag map shared by validate. The lookup runs only if at least one
     * bill's org has authorisation on. If it does not run, the result is just the current user
     * mapped to false. A current user missing from the lookup result is added as false.
     */
    public Map<Long,Boolean> getUserManuPersMap(ExtendedDataEntity[] dataEntities){
        List<Long> userIdList=new ArrayList<>(16);
        Map<Long,Boolean> userIsSwsAndNrcSeal=new HashMap<>(16);
        Long userId= UserServiceHelper.getCurrentUserId();
        userIdList.add(userId);
        Boolean isAuth=false;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mronrc = dataEntity.getDataEntity();
            DynamicObject org=mronrc.getDynamicObject("org");
            Boolean sysIsAuth= MRONRCUtils.getSysIsAuth(org);
            if(sysIsAuth&&!isAuth){
                isAuth=true;
            }
            DynamicObjectCollection billentry = mronrc.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : billentry) {
                DynamicObject entrycarduser= entry.getDynamicObject("carduser");
                if(null!=entrycarduser){
                    DynamicObject userInfo= entrycarduser.getDynamicObject("user");
                    if(null!=userInfo){
                        // Keys are taken as Long, which matches the boxed pk values validate looks
                        // up.
                        Long pkValue=(Long) userInfo.getPkValue();
                        userIdList.add(pkValue);
                    }
                }
            }
        }
        if(isAuth){
            userIsSwsAndNrcSeal= MRONRCUtils.getUserIsSwsAndNrcSeal(userIdList);
            Boolean useIdFlag=userIsSwsAndNrcSeal.get(userId);
            if(useIdFlag==null){
                userIsSwsAndNrcSeal.put(userId,false);
            }
        }
        if(userIsSwsAndNrcSeal.isEmpty()){
            userIsSwsAndNrcSeal.put(userId, false);
        }
        return userIsSwsAndNrcSeal;
    }

}
