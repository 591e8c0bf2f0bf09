/*
 * Turns each message object into one pom_sendmsg record per receiver and saves all records of a
 * call together in one save. Each record copies the sender, type, tag, entity number and the
 * three-language titles and contents.
 */
package kd.mmc.pom.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.entity.SendMsgObject;

/**
 * 消息发送工具：每条消息按接收人写入消息记录（pom_sendmsg）
 */
public class SendMsgUtils {

    private static final Log logger = LogFactory.getLog(SendMsgUtils.class);

    private static final String MSG_ENTITY = "pom_sendmsg";

    /**
     * 发送消息，一个接收人一条记录
     * @param sendMsgList 待发送消息
     */
    public static void sendMsg(List<SendMsgObject> sendMsgList) {
        // One timestamp is taken before the loops, so every record of one call shares the same
        // sendtime.
        Date now = new Date();
        List<DynamicObject> msgs = new ArrayList<>(16);
        for (SendMsgObject sendMsgObject : sendMsgList) {
            // Receivers form a set, so a receiver gets one record per message object, but a
            // receiver listed in two objects gets two records.
            for (Long receiver : sendMsgObject.getReceivers()) {
                DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(MSG_ENTITY);
                msg.set("receiverid", receiver);
                msg.set("senderid", sendMsgObject.getSenderId());
                msg.set("type", sendMsgObject.getType());
                msg.set("tag", sendMsgObject.getTag());
                msg.set("entitynumber", sendMsgObject.getEntityNumber());
                // The simplified Chinese title goes to the plain title field and the others to the
                // en and zhtw fields, and content follows the same pattern.
                msg.set("title", sendMsgObject.getTitleValueZhCN());
                msg.set("titleen", sendMsgObject.getTitleValueEn());
                msg.set("titlezhtw", sendMsgObject.getTitleValueZhTW());
                msg.set("content", sendMsgObject.getContentZhCN());
                msg.set("contenten", sendMsgObject.getContentEn());
                msg.set("contentzhtw", sendMsgObject.getContentZhTW());
                msg.set("sendtime", now);
                msgs.add(msg);
            }
        }
        // When no record was built, for an empty list or only empty receiver sets, neither the
        // save nor the log runs.
        if (!msgs.isEmpty()) {
            SaveServiceHelper.save(msgs.toArray(new DynamicObject[0]));
            logger.info("sendMsg count:" + msgs.size());
        }
    }
}
