/*
 * Operation plugin for an NRC bill (target entity pom_mronrc) that keeps it in step with its
 * source MRO order (pom_mroorder). Inside the operation transaction it sets approvalstatus from
 * the operation key. On save or submit it fills empty row card users with the current user's
 * linked employee when the org's system is authorised, and copies defect types between the header
 * and rows. After save or submit, when the parameter read by MRONRCUtils is on, it finds bills
 * whose row sorderno no longer matches the header srcorderno's billno. It then clears their old
 * BOTP links (in-memory link rows plus t_pom_mroorder_tc and t_botp_billtracker), writes new row
 * links to the chosen order, and rewrites every row's sorderno. The steps must keep that order,
 * because getDeleteList reads the old sorderno before updateEntrySOrderNo overwrites it.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.botp.BotpRowLinkUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;
import kd.mmc.pom.opplugin.mro.validator.MRONrcUnAuditStatusValidator;

public class MRONrcStatusOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

        // Only the fields listed here are loaded onto the data entities handed to the plugin, so
        // every field read later, including header, row and srcorderno data, must be present in
        // this list.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("approvalstatus");
        e.getFieldKeys().add("entrydefecttype");
        e.getFieldKeys().add("srcorderno");
        e.getFieldKeys().add("treeentryentity.taskstatus");
        e.getFieldKeys().add("treeentryentity.planstatus");
        e.getFieldKeys().add("treeentryentity.bizstatus");
        e.getFieldKeys().add("treeentryentity.carduser");
        e.getFieldKeys().add("treeentryentity.defecttype");
        e.getFieldKeys().add("treeentryentity.sorderno");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The current user's id is the key used on the employee map below, and getUserList always
        // puts this id first in the list it queries.
        Long userId = UserServiceHelper.getCurrentUserId();
        // 用户维护的关联员工
        Map<Long, DynamicObject> userAuthAndUserManuPersMap = isUserAuthAndUserManuPersMap(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            // billstatus is read before any change, so for operations other than submit, audit and
            // save, approvalstatus receives the status loaded with the bill; save leaves
            // approvalstatus untouched.
            String billstatus = dataEntity.getString("billstatus");
            DynamicObject org = dataEntity.getDynamicObject("org");
            // 审核相关的单据状态
            if ("submit".equals(operationKey)) {
                dataEntity.set("approvalstatus", "B");
            }else if ("audit".equals(operationKey)) {
                dataEntity.set("approvalstatus", "C");
            }else if (!"save".equals(operationKey)) {
                dataEntity.set("approvalstatus", billstatus);
            }
            // The header collection is shared by every row in the loop below. Once a row has
            // copied its types into an empty header, later rows see a non-empty header.
            DynamicObjectCollection entrydefecttype = dataEntity.getDynamicObjectCollection("entrydefecttype");
            // 查看组织对应的系统是否授权
            Boolean sysIsAuth = MRONRCUtils.getSysIsAuth(org);
            // 单据分录
            DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("treeentryentity");
            // 遍历处理单据关联字段信息
            for (DynamicObject entry : billentry) {
                if(sysIsAuth){
                    if (StringUtils.equals("submit", operationKey )|| StringUtils.equals("save", operationKey)) {
                        DynamicObject entrycarduser = entry.getDynamicObject("carduser");
                        // Only rows with no card user are filled. The map can lack the current
                        // user, or be empty when no bill's org is authorised, and then the row
                        // gets null.
                        if (null == entrycarduser && userAuthAndUserManuPersMap != null) {
                            entry.set("carduser", userAuthAndUserManuPersMap.get(userId));
                        }
                    }
                }
                // 行缺陷类型与表头缺陷类型互相同步
                if( StringUtils.equals("submit", operationKey )||StringUtils.equals("save", operationKey) ){
                    DynamicObjectCollection defecttype = entry.getDynamicObjectCollection("defecttype");
                    // Example: header types X,Y and row 1 empty gives row 1 X,Y. With an empty
                    // header and row 1 holding Z, the header gets Z, and an empty row 2 then
                    // receives Z from it. When both sides already hold types, neither changes.
                    if (defecttype.isEmpty() && !entrydefecttype.isEmpty()) {
                        for (DynamicObject type : entrydefecttype) {
                            defecttype.addNew().set("fbasedataid",type.get("fbasedataid"));
                        }
                        entry.set("defecttype",defecttype);
                    }
                    if (!defecttype.isEmpty() && entrydefecttype.isEmpty()) {
                        for (DynamicObject type : defecttype) {
                            entrydefecttype.addNew().set("fbasedataid",type.get("fbasedataid"));
                        }
                        dataEntity.set("entrydefecttype",entrydefecttype);
                    }
                }
            }
        }
    }

    /**
     * Finds the order whose billno equals the row's old sorderno within the same org; only its id
     * is used, by getDeleteList to build delete pairs.
     */
    public DynamicObject getOldSrcOrder(Long orgId,String sorderno) {
        // 根据sorderno查旧来源的订单
        QFilter orderFilter = new QFilter("org", QCP.equals, orgId);
        orderFilter.and(new QFilter("billno", QCP.equals, sorderno));
        DynamicObject mroOrder = BusinessDataServiceHelper.loadSingle("pom_mroorder", "id,treeentryentity.seq", orderFilter.toArray());
        return mroOrder;
    }

    /**
     * Maps each header source order id to one row id of that order. Each row overwrites the
     * previous put, so the value is the id of the order's last row in collection order. An order
     * with no rows gets no entry, and bills without srcorderno add nothing to the id set.
     */
    public  Map<Long, Long> getNewSrcOrder(List<DynamicObject> modifyNrcBills) {
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject modifyNrcBill : modifyNrcBills) {
            DynamicObject srcorderno = modifyNrcBill.getDynamicObject("srcorderno");
            if (srcorderno != null) {
                Long pkValue = (Long) srcorderno.getPkValue();
                idSet.add(pkValue);
            }
        }
        Map<Long, Long> resultMap = new HashMap<>(16);
        DynamicObject[] orders = BusinessDataServiceHelper.load("pom_mroorder", "id,treeentryentity.seq,treeentryentity.id", new QFilter[]{new QFilter("id", QCP.in, idSet)});
        for (DynamicObject order : orders) {
            long id = order.getLong("id");
            DynamicObjectCollection treeentryentity = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                Long entryPkValue = (Long) entry.getPkValue();
                resultMap.put(id, entryPkValue);
            }
        }
        return resultMap;
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 判断是否启用用程序参数"是否修正MRO订单关联NRC通知单时自动修改关联的MRO订单"
        if ((StringUtils.equals(operationKey, "save") || StringUtils.equals(operationKey, "submit")) && MRONRCUtils.readNRCIsModifySrcOrderParam()) {
            DynamicObject[] nrcBills = e.getDataEntities();
            List<DynamicObject> modifyNrcBills = getModifyedNrcBills(nrcBills);
            if (!modifyNrcBills.isEmpty()) {
                // 1. 组装deleteData
                List<Object[]> deleteList = getDeleteList(modifyNrcBills);
                // 2. 清除botp关系
                clearBotpRelation(modifyNrcBills, deleteList);
                // 3. 组装linkRowList
                List<Map<String, Object>> linkList = getLinkList(modifyNrcBills);
                // 4. 修正关系
                if (!linkList.isEmpty()) {
                    // linkList is empty when every modified bill has no rows; in that case no row
                    // link is written.
                    fixRowLink(linkList);
                }
                // 5. 自动修改旧的子表来源订单号
                updateEntrySOrderNo(modifyNrcBills);
            }
        }
    }

    // 组装linkRow，新建botp的关联关系
    private List<Map<String, Object>> getLinkList(List<DynamicObject> modifyNrcBills) {
        // Builds one link map per row of each modified bill. The bill-level keys are copied into
        // each row map. Example: bill 10 with srcorderno order 5, whose last row id is 50, and
        // rows 101 and 102 gives two maps, each with tbillid 10, sbillid 5, sbillentryid 50, plus
        // tbillentryid 101 or 102 and that row's seq as tseq. Without srcorderno, the maps carry
        // only target keys.
        List<Map<String, Object>> linkList = new ArrayList<>(16);
        Map<Long, Long> newSrcOrder = getNewSrcOrder(modifyNrcBills);
        for (DynamicObject modifyNrcBill : modifyNrcBills) {
            Long pkValue = (Long) modifyNrcBill.getPkValue();
            Map<String, Object> linkMap = new HashMap<>(16);
            linkMap.put("tbillid", pkValue);
            DynamicObject srcorderno = modifyNrcBill.getDynamicObject("srcorderno");
            if (null != srcorderno && newSrcOrder != null) {
                Long srcOrderId = (Long) srcorderno.getPkValue();
                // Null when the order has no rows, because getNewSrcOrder then stores no entry for
                // it.
                Long entryId = newSrcOrder.get(srcOrderId);
                linkMap.put("sbillid", srcOrderId);
                linkMap.put("sbillentryid", entryId);
            }
            DynamicObjectCollection treeentryentity = modifyNrcBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                // A fresh copy per row keeps the row keys from leaking between rows that share the
                // bill-level map.
                Map<String, Object> rowLinkMap = new HashMap<>(linkMap);
                Object entryPkValue = entry.getPkValue();
                rowLinkMap.put("tbillentryid", entryPkValue);
                rowLinkMap.put("tseq", entry.get("seq"));
                linkList.add(rowLinkMap);
            }
        }
        return linkList;
    }

    // 组装deleteData，用于清除旧botp关系
    private List<Object[]> getDeleteList(List<DynamicObject> modifyNrcBills) {
        // Each element is {NRC bill id, old order id}, in the order the delete statements bind
        // ftbillid and fsbillid.
        List<Object[]> deleteList = new ArrayList<>(16);
        for (DynamicObject modifyNrcBill : modifyNrcBills) {
            Long pkValue = (Long) modifyNrcBill.getPkValue();
            DynamicObject org = modifyNrcBill.getDynamicObject("org");
            Long orgId = 0L;
            if (null != org) {
                orgId = (Long) org.getPkValue();
            }
            DynamicObjectCollection treeentryentity = modifyNrcBill.getDynamicObjectCollection("treeentryentity");
            String sorderno = "";
            // Only the last row's sorderno survives the loop. A bill with no rows keeps the empty
            // string and is skipped below.
            for (DynamicObject entry : treeentryentity) {
                sorderno = entry.getString("sorderno");
            }
            // No pair is added when sorderno is blank, the bill has no org (orgId stays 0), or no
            // order with that billno exists in the org.
            if (StringUtils.isNotBlank(sorderno) && orgId != 0) {
                // 如果修改了则需要清除botp关系
                DynamicObject srcOrder = getOldSrcOrder(orgId, sorderno);
                if (null != srcOrder) {
                    Long id = srcOrder.getLong("id");
                    deleteList.add(new Object[]{pkValue, id});
                }
            }
        }
        return deleteList;
    }

    // 自动修改旧的子表来源订单号
    private void updateEntrySOrderNo(List<DynamicObject> modifyNrcBills) {
        // Every row gets the header order's billno, or null when srcorderno is empty. This is
        // saved directly, so the rows match the new header order on later comparisons.
        for (DynamicObject modifyNrcBill : modifyNrcBills) {
            DynamicObject srcorderno = modifyNrcBill.getDynamicObject("srcorderno");
            DynamicObjectCollection treeentryentity = modifyNrcBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                if (null != srcorderno) {
                    entry.set("sorderno", srcorderno.getString("billno"));
                } else {
                    entry.set("sorderno", null);
                }
            }
        }
        // 直接原来save
        SaveServiceHelper.save(modifyNrcBills.toArray(new DynamicObject[modifyNrcBills.size()]));
    }

    // 清除botp关系
    private void clearBotpRelation(List<DynamicObject> modifyNrcBills, List<Object[]>  deleteList) {
        // The first bill's entity type name is used as the target type for the whole list. Row
        // table ids are used for the t_pom_mroorder_tc delete, and main table ids for the
        // t_botp_billtracker delete.
        if (!modifyNrcBills.isEmpty()) {
            // 清除关联
            String tBillType = modifyNrcBills.get(0).getDynamicObjectType().getName();
            // 单据类型
            String sBillType = "pom_mroorder";
            String entryName = "treeentryentity";
            Long tTableId = ConvertMetaServiceHelper.loadTableDefine(tBillType, entryName).getTableId();
            Long sTableId = ConvertMetaServiceHelper.loadTableDefine(sBillType, entryName).getTableId();
            Long tMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(tBillType).getTableId();
            Long sMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(sBillType).getTableId();
            // 清掉原botp关联数据
            for (DynamicObject modifyNrcBill : modifyNrcBills) {
                DynamicObjectCollection billeEntrys = modifyNrcBill.getDynamicObjectCollection(entryName);
                for (DynamicObject billeEntry : billeEntrys) {
                    // Row and header link collections are emptied in memory and saved before the
                    // SQL deletes, so the bills no longer carry the old source link when the new
                    // one is written.
                    DynamicObjectCollection tagLinkRows = (DynamicObjectCollection) billeEntry.get("treeentryentity_lk");
                    tagLinkRows.clear();
                }
                DynamicObjectCollection linkRows = (DynamicObjectCollection) modifyNrcBill.get("billhead_lk");
                if (null != linkRows) {
                    linkRows.clear();
                }
            }
            // 保存
            SaveServiceHelper.save(modifyNrcBills.toArray(new DynamicObject[modifyNrcBills.size()]));
            // 清表 t_pom_mroorder_tc
            if (!deleteList.isEmpty()) {
                // The table ids are numbers from BOTP metadata, concatenated into the text. Each
                // deleteList element supplies one batch execution, with the bill id bound to
                // ftbillid and the old order id bound to fsbillid.
                String sql = "delete from t_pom_mroorder_tc where fttableid = " + tTableId
                        + " and fstableid = " + sTableId + " and ftbillid = ? and fsbillid = ?";
                // The two tables are reached through different routes: scm for t_pom_mroorder_tc
                // and sys for t_botp_billtracker.
                DBRoute scmRoute = new DBRoute("scm");
                DB.executeBatch(scmRoute, sql, deleteList);
                // 清表 t_botp_billtracker
                String trackerSql = "delete from t_botp_billtracker where fttableid = " + tMainTableId + " and fstableid = " + sMainTableId + " and ftbillid = ? and fsbillid = ?";
                DBRoute sysRoute = new DBRoute("sys");
                DB.executeBatch(sysRoute, trackerSql, deleteList);
            }
        }
    }

    // 查询前端修改关联订单的单据信息
    public List<DynamicObject> getModifyedNrcBills(DynamicObject[] nrcBills) {
        // Compares each row's sorderno with the header srcorderno's billno. Example: header order
        // MO-2 and rows MO-1, MO-1 puts the bill in the list once.
        List<DynamicObject> modifyNrcBills = new ArrayList<>(16);
        for (DynamicObject nrcBill : nrcBills) {
            DynamicObject srcorderno = nrcBill.getDynamicObject("srcorderno");
            String srcOrderNoNew = "";
            if (null != srcorderno) {
                srcOrderNoNew = srcorderno.getString("billno");
            }
            DynamicObjectCollection treeentryentity = nrcBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                String sorderno = entry.getString("sorderno");
                // A bill is added once, at its first row that differs. A null sorderno differs from
                // the empty string used when srcorderno is null.
                if (!StringUtils.equals(sorderno, srcOrderNoNew)) {
                    modifyNrcBills.add(nrcBill);
                    break;
                }
            }
        }
        return modifyNrcBills;
    }

    /**
     * 系统已授权时，按用户获取关联的员工
     */
    public Map<Long, DynamicObject> isUserAuthAndUserManuPersMap(DynamicObject[] dataEntities) {
        // Returns an empty map when no bill's org is authorised. Otherwise it returns MRONRCUtils'
        // employees keyed by user id for the users from getUserList.
        Map<Long, DynamicObject> userIdAndManuPersMap = new HashMap<>(16);
        Boolean isAuth = getIsAuth(dataEntities);
        List<Long> userIdList = getUserList(dataEntities);
        if (isAuth) {
            userIdAndManuPersMap = MRONRCUtils.getManuPersonByUserId(userIdList);
        }
        return userIdAndManuPersMap;
    }

    /**
     * True as soon as any one bill's org is authorised; the loop still checks every bill.
     */
    public Boolean getIsAuth(DynamicObject[] dataEntities) {
        Boolean isAuth = false;
        for (DynamicObject mrosws : dataEntities) {
            DynamicObject org = mrosws.getDynamicObject("org");
            Boolean sysIsAuth = MRONRCUtils.getSysIsAuth(org);
            if (sysIsAuth) {
                if (!isAuth) {
                    isAuth = true;
                }
            }
        }
        return isAuth;
    }

    /**
     * Starts with the current user, then adds the user of each row's card user. Duplicates are
     * kept in the list.
     */
    public List<Long> getUserList(DynamicObject[] dataEntities) {
        List<Long> userIdList = new ArrayList<>(16);
        Long userId = UserServiceHelper.getCurrentUserId();
        userIdList.add(userId);
        for (DynamicObject mrosws : dataEntities) {
            DynamicObjectCollection billentry = mrosws.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : billentry) {
                DynamicObject entrycarduser = entry.getDynamicObject("carduser");
                if (null != entrycarduser) {
                    DynamicObject userInfo = entrycarduser.getDynamicObject("user");
                    if (null != userInfo) {
                        Long pkValue = (Long) userInfo.getPkValue();
                        userIdList.add(pkValue);
                    }
                }
            }
        }
        return userIdList;
    }

    /**
     * 添加BOTP行 的关联关系
     * @param linkList
     */
    private void fixRowLink(List<Map<String, Object>> linkList){
        // The link maps from getLinkList are passed unchanged; their keys tbillid, tbillentryid,
        // tseq, sbillid and sbillentryid describe each target row and its source order row.
        String targetEntityNumber = "pom_mronrc";
        //目标实体单据分录标记（参考BOTP行关联关系设计模型，=BOTP关联关系模型目标分录行标记）
        String targetEntryKey = "treeentryentity";
        //来源单类型标记（参考BOTP行关联关系设计模型，=BOTP关联关系模型来源单类型标记）
        String srcBillTypeFld = "pom_mroorder";
        //来源实体单据分录标记（参考BOTP行关联关系设计模型，=BOTP关联关系模型来源实体分录标记）
        String srcEntryFld = "treeentryentity";
        BotpRowLinkUtils.batchFixRowLinkDB(targetEntityNumber, targetEntryKey, srcBillTypeFld, srcEntryFld,
                linkList);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The validator is registered for every operation this plugin is bound to.
        e.addValidator(new MRONrcUnAuditStatusValidator());
    }
}
