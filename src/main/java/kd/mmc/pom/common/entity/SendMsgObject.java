/*
 * Holds one message to be sent: a set of receiver ids, a title and a content in simplified
 * Chinese, traditional Chinese and English, a tag, an entity number, a sender id and a type.
 * SendMsgUtils.sendMsg reads every field and writes one pom_sendmsg record per receiver, so the
 * receiver set alone decides how many records one object produces.
 */
package kd.mmc.pom.common.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * 消息发送对象：接收人、内容、标题、标签与来源单据
 */
public class SendMsgObject {

    /**
     * Starts as an empty set, so an object with no receivers added yields no records. sendMsg
     * iterates this set directly, so setReceivers must not be given null.
     */
    private Set<Long> receivers = new HashSet<>(16);
    private String contentZhCN;
    private String contentZhTW;
    private String contentEn;
    private String titleValueZhCN;
    private String titleValueZhTW;
    private String titleValueEn;
    private String tag;
    private String entityNumber;
    /**
     * This is a primitive, so it is 0 when never set, and sendMsg then writes 0 as the sender.
     */
    private long senderId;
    private String type;

    public Set<Long> getReceivers() {
        return receivers;
    }

    /**
     * Replaces the set itself rather than copying its elements, so later changes to the caller's
     * set show up here.
     */
    public void setReceivers(Set<Long> receivers) {
        this.receivers = receivers;
    }

    public String getContentZhCN() {
        return contentZhCN;
    }

    public void setContentZhCN(String contentZhCN) {
        this.contentZhCN = contentZhCN;
    }

    public String getContentZhTW() {
        return contentZhTW;
    }

    public void setContentZhTW(String contentZhTW) {
        this.contentZhTW = contentZhTW;
    }

    public String getContentEn() {
        return contentEn;
    }

    public void setContentEn(String contentEn) {
        this.contentEn = contentEn;
    }

    public String getTitleValueZhCN() {
        return titleValueZhCN;
    }

    public void setTitleValueZhCN(String titleValueZhCN) {
        this.titleValueZhCN = titleValueZhCN;
    }

    public String getTitleValueZhTW() {
        return titleValueZhTW;
    }

    public void setTitleValueZhTW(String titleValueZhTW) {
        this.titleValueZhTW = titleValueZhTW;
    }

    public String getTitleValueEn() {
        return titleValueEn;
    }

    public void setTitleValueEn(String titleValueEn) {
        this.titleValueEn = titleValueEn;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
