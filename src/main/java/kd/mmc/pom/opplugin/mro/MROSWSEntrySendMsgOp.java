/*
 * Sends assistance notifications for supplementary work order entry rows after the operation's
 * transaction ends. onPreparePropertys loads the help flag, helper and creator fields.
 * endOperationTransaction walks every bill and lets packageSengMsgInfo add at most one
 * SendMsgObject per entry row to a shared list. It then sends the whole list in one
 * SendMsgUtils.sendMsg call. A row yields either an invitation to its helper or, when the current
 * user is that helper, a processed notice to the row's creator.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pom.common.entity.SendMsgObject;
import kd.mmc.pom.common.service.SendMsgUtils;

/**
 * 补充工作单协助邀请,给人员发消息
 */
public class MROSWSEntrySendMsgOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests the entry fields that packageSengMsgInfo reads per row, so the bills reaching
        // endOperationTransaction carry them.
        e.getFieldKeys().add("billentry.entrystatus");
        e.getFieldKeys().add("billentry.ishelp");
        e.getFieldKeys().add("billentry.helpuser");
        e.getFieldKeys().add("billentry.entrycreator");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Collects messages from all selected bills so they go out in one batch after the loop,
        // not one call per bill.
        List<SendMsgObject> sendMsgList = new ArrayList<>(10);
        for (DynamicObject swsbill : e.getDataEntities()) {
            MROSWSEntrySendMsgOp.this.packageSengMsgInfo(sendMsgList, swsbill);
        }
        // Skips the send call when no row qualified, for example when no row has ishelp set with a
        // helper.
        if (sendMsgList.size() > 0) {
            SendMsgUtils.sendMsg(sendMsgList);
        }
    }

    private void packageSengMsgInfo(List<SendMsgObject> sendMsgList, DynamicObject swsbill) {
        if (null == sendMsgList || null == swsbill) {
            return;
        }
        // The current user decides which branch below applies: a helper acting on their own row
        // triggers the notice to the creator.
        Long userId = UserServiceHelper.getCurrentUserId();
        DynamicObjectCollection billentrys = swsbill.getDynamicObjectCollection("billentry");
        for (DynamicObject billentry : billentrys) {
            // Reset per row, so at most one message per row is queued. If both conditions below
            // hold, the second assignment replaces the invitation and only the creator notice is
            // sent for that row.
            SendMsgObject sendMsgObject = null;
            Set<Long> helpReceivers = new HashSet<>(16);
            Set<Long> createReceivers = new HashSet<>(16);
            DynamicObject helpuser = billentry.getDynamicObject("helpuser");
            boolean ishelp = billentry.getBoolean("ishelp");
            DynamicObject entrycreater = billentry.getDynamicObject("entrycreator");
            if (ishelp && null != helpuser) {
                // 对协助人员单独进行提醒
                helpReceivers.add(helpuser.getLong("id"));
                sendMsgObject = new SendMsgObject();
                sendMsgObject.setReceivers(helpReceivers);
                String content = String.format(ResManager.loadKDString("补充工作单[%1$s]第%2$s行发起协助邀请，请及时处理。", "MROSWSEntrySendMsgOp_0", "mmc-pom-opplugin", new Object[0]), swsbill.getString("billno"), (billentry.getInt("seq")));
                sendMsgObject.setContentZhCN(content);
                String contentTw = String.format(ResManager.loadKDString("補充工作單[%1$s]第%2$s行發起協助邀請，請及時處理。", "MROSWSEntrySendMsgOp_1", "mmc-pom-opplugin", new Object[0]), swsbill.getString("billno"), (billentry.getInt("seq")));
                sendMsgObject.setContentZhTW(contentTw);
                String contentEn = String.format("The invitation for assistance is initiated in line %2$s of the supplementary work order[%1$s], Please deal with it in time.", swsbill.getString("billno"), (billentry.getInt("seq")));
                sendMsgObject.setContentEn(contentEn);
            }
            // Runs independently of ishelp: any row whose helper is the current user and that has
            // a creator notifies that creator, one receiver per row.
            if (null != helpuser && null != entrycreater && userId.equals(helpuser.getLong("id"))) {
                // 对录入人员单独进行提醒，协助人一旦点击处理，录入人需要知晓
                createReceivers.add(entrycreater.getLong("id"));
                sendMsgObject = new SendMsgObject();
                sendMsgObject.setReceivers(createReceivers);
                String content = String.format(ResManager.loadKDString("补充工作单[%1$s]第%2$s行的协助邀请已处理，请知悉。", "MROSWSEntrySendMsgOp_2", "mmc-pom-opplugin", new Object[0]), swsbill.getString("billno"), (billentry.getInt("seq")));
                sendMsgObject.setContentZhCN(content);
                String contentTw = String.format(ResManager.loadKDString("補充工作單[%1$s]第%2$s行的協助邀請已處理，請知悉。", "MROSWSEntrySendMsgOp_3", "mmc-pom-opplugin", new Object[0]), swsbill.getString("billno"), (billentry.getInt("seq")));
                sendMsgObject.setContentZhTW(contentTw);
                String contentEn = String.format("Please note that the invitation for assistance in line %2$S of the Supplementary Work Order [%1$s] has been processed.", swsbill.getString("billno"), (billentry.getInt("seq")));
                sendMsgObject.setContentEn(contentEn);
            }
            // Fields shared by both message kinds are filled only here, after the branch is
            // chosen; the sender comes from the request context.
            if (null != sendMsgObject) {
                // 补充参数并添加到将要发送的消息中
                sendMsgObject.setTag(ResManager.loadKDString("紧急", "MROSWSEntrySendMsgOp_4", "mmc-pom-opplugin", new Object[0]));
                sendMsgObject.setEntityNumber("pom_mrosws");
                sendMsgObject.setSenderId(RequestContext.get().getCurrUserId());
                sendMsgObject.setType("message");
                sendMsgObject.setTitleValueEn("supplementary work order assist reminder");
                sendMsgObject.setTitleValueZhCN(ResManager.loadKDString("补充工作单协助提醒", "MROSWSEntrySendMsgOp_5", "mmc-pom-opplugin", new Object[0]));
                sendMsgObject.setTitleValueZhTW(ResManager.loadKDString("補充工作單協助提醒", "MROSWSEntrySendMsgOp_6", "mmc-pom-opplugin", new Object[0]));
                sendMsgList.add(sendMsgObject);
            }
        }
    }
}
