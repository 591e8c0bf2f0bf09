/*
 * Checks on save and submit that each entry's card user is authorized, with rules set per bill by
 * its org's authorization flag from MRONRCUtils. The authorization map is built once by
 * isUserAuthAndUserManuPersMap for the current user and all card users across every bill. The
 * per-entry loop then reads it. With the flag on, a set card user must map to TRUE, and an empty
 * card user needs an authorized operator. With the flag off, the card user only has to be present.
 * Each failing entry adds its own message, so one bill can collect several.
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

/**
 * @Description 补充检修工单分录表 出卡者校验
 */
public class MROSWSEntryCardUserValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Long userId = UserServiceHelper.getCurrentUserId();

        // The map is built before the operation check, so the lookup runs for any operation,
        // though only save and submit read it.
        Map<Long, Boolean> userIsSwsAndNrcSeal = isUserAuthAndUserManuPersMap(dataEntities);
        if (StringUtils.equals(operate, "submit") || StringUtils.equals(operate, "save")){
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject mrosws = dataEntity.getDataEntity();
                DynamicObject org = mrosws.getDynamicObject("org");
                // The flag is read per bill, so bills from different orgs in one batch can be
                // checked under different rules.
                Boolean sysIsAuth = MRONRCUtils.getSysIsAuth(org);

                String  billno = mrosws.getString("billno");
                DynamicObjectCollection billentry = mrosws.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    DynamicObject entrycarduser = entry.getDynamicObject("entrycarduser");
                    int seq = entry.getInt("seq");
                    if (sysIsAuth && null != entrycarduser){
                        DynamicObject userInfo = entrycarduser.getDynamicObject("user");
                        // A card user record with no linked user is reported as unauthorized, with
                        // the same message as an unmapped user.
                        if (null == userInfo || null == userIsSwsAndNrcSeal){
                            String errormsg = String.format(ResManager.loadKDString("补充检修工单%1$s:第%2$s分录的出卡者非授权人员，不允许%3$s。", "MROSWSEntryCardUserValidator_2", "mmc-pom-opplugin", new Object[0]), billno, seq, this.getOperationName());
                            this.addErrorMessage(dataEntity, errormsg);
                        }

                        // The map is keyed by user primary key; a card user's user id missing from
                        // it counts as unauthorized.
                        if (null != userInfo && null != userIsSwsAndNrcSeal && !Boolean.TRUE.equals(userIsSwsAndNrcSeal.get(userInfo.getPkValue()))){
                            String errormsg = String.format(ResManager.loadKDString("补充检修工单%1$s:第%2$s分录的出卡者非授权人员，不允许%3$s。", "MROSWSEntryCardUserValidator_2", "mmc-pom-opplugin", new Object[0]), billno, seq, this.getOperationName());
                            this.addErrorMessage(dataEntity, errormsg);
                        }
                    }

                    // With authorization off, only presence of a card user is required; who it is
                    // does not matter.
                    if (!sysIsAuth && null == entrycarduser){
                        String errormsg = String.format(ResManager.loadKDString("补充检修工单%1$s:第%2$s分录的出卡者为空，不允许%3$s。", "MROSWSEntryCardUserValidator_3", "mmc-pom-opplugin", new Object[0]), billno, seq, this.getOperationName());
                        this.addErrorMessage(dataEntity, errormsg);
                    }

                    // With authorization on and no card user, the operator's own entry decides.
                    // For example, if the operator maps to FALSE and entry seq 3 is empty, the
                    // message names row 3.
                    if (sysIsAuth && null == entrycarduser && null != userIsSwsAndNrcSeal && !userIsSwsAndNrcSeal.get(userId)){
                        String errormsg = String.format(ResManager.loadKDString("补充检修工单%1$s:第%2$s分录的出卡者为空，当前操作人没有授权，不允许%3$s。", "MROSWSEntryCardUserValidator_4", "mmc-pom-opplugin", new Object[0]), billno, seq, this.getOperationName());
                        this.addErrorMessage(dataEntity, errormsg);
                    }
                }
            }
        }
    }

    /**
     * @Desription 查询当前操作人及各分录出卡者是否有授权
     * @return 用户id与是否有授权的map
     */
    public Map<Long, Boolean> isUserAuthAndUserManuPersMap(ExtendedDataEntity[] dataEntities){
        // The operator's id goes in first, then each card user's user id. Repeats are not removed,
        // so an operator who is also a card user appears twice.
        List<Long> userIdList = new ArrayList<>(16);
        Map<Long, Boolean> userIsSwsAndNrcSeal = new HashMap<>(16);

        Long userId = UserServiceHelper.getCurrentUserId();
        userIdList.add(userId);

        // isAuth turns true once any bill's org has the flag on. The single lookup then covers the
        // users of all bills, including bills whose org has it off.
        Boolean isAuth = false;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mrosws = dataEntity.getDataEntity();
            DynamicObject org = mrosws.getDynamicObject("org");
            Boolean sysIsAuth = MRONRCUtils.getSysIsAuth(org);
            if (sysIsAuth && !isAuth){
                isAuth = true;
            }

            DynamicObjectCollection billentry = mrosws.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billentry) {
                DynamicObject entrycarduser = entry.getDynamicObject("entrycarduser");
                if (null != entrycarduser){
                    DynamicObject userInfo = entrycarduser.getDynamicObject("user");
                    if (null != userInfo){
                        Long pkValue = (Long)userInfo.getPkValue();
                        userIdList.add(pkValue);
                    }
                }
            }
        }

        // With no authorizing org, no query runs and the map stays empty.
        if (isAuth){
            userIsSwsAndNrcSeal = MRONRCUtils.getUserIsSwsAndNrcSeal(userIdList);
        }

        // An empty result gets the operator mapped to FALSE. For example, when no org has the
        // flag, the method returns {operator: FALSE}.
        if (userIsSwsAndNrcSeal.isEmpty()){
            userIsSwsAndNrcSeal.put(userId, Boolean.FALSE);
        }
        return userIsSwsAndNrcSeal;
    }
}
