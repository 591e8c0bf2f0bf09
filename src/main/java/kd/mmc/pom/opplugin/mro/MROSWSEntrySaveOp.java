/*
 * Runs after the standard save, submit and audit steps of a repair-process bill and pushes its
 * line data into related bills. Before the transaction it stamps each line with modifier, time and
 * status, and may fill an empty qualification-card user. After a save or submit commits, it runs
 * three steps in a fixed order. First it numbers the linked back bills. Then it copies line data
 * into repair orders and existing MRO manufacturing-process operations, collecting the lines per
 * order in a shared map. Finally it uses that map to add or refresh operations and their summed
 * MRO hours.
 */
package kd.mmc.pom.opplugin.mro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;

/**
 * 保存和同步维修工艺路线
 */
public class MROSWSEntrySaveOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the header and billentry fields to the set the framework loads. Fields left out here
     * would not be loaded, and the reads and writes in the later transaction methods would find no
     * values for them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("sorderno");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("remark");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("materielmtc");
        e.getFieldKeys().add("customer");
        e.getFieldKeys().add("area");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("billentry.orderno");
        e.getFieldKeys().add("billentry.isexistorder");
        e.getFieldKeys().add("billentry.progroup");
        e.getFieldKeys().add("billentry.professiona");
        e.getFieldKeys().add("billentry.workdesc");
        e.getFieldKeys().add("billentry.doctype");
        e.getFieldKeys().add("billentry.manualcode");
        e.getFieldKeys().add("billentry.manualversion");
        e.getFieldKeys().add("billentry.workhours");
        e.getFieldKeys().add("billentry.enworkhourunit");
        e.getFieldKeys().add("billentry.entryprintformat");
        e.getFieldKeys().add("billentry.recheck");
        e.getFieldKeys().add("billentry.ishelp");
        e.getFieldKeys().add("billentry.helpuser");
        e.getFieldKeys().add("billentry.ishelpmanual");
        e.getFieldKeys().add("billentry.entrystatus");
        e.getFieldKeys().add("billentry.entrymodifier");
        e.getFieldKeys().add("billentry.entrymodifydate");
        e.getFieldKeys().add("billentry.entrycarduser");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Stamps every line of every bill with the current user and time, whatever the operation.
        // Only submit and audit change the line status, to B and C.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // 获取当前登录用户
        Long userId = UserServiceHelper.getCurrentUserId();
        // Built once for the whole batch rather than once per bill. It maps user id to that user's
        // manufacturing-person record, and it is empty when no bill's organisation uses
        // qualification cards.
        Map<Long, DynamicObject>  userAuthAndUserManuPersMap = isUserAuthAndUserManuPersMap(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDynamicObject("org");
            // 当前工单组织是否启用资质卡管理
            Boolean sysIsAuth = MRONRCUtils.getSysIsAuth(org);
            DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billentry) {
                entry.set("entrymodifier", userId);
                entry.set("entrymodifydate",new Date());
                if (StringUtils.equals("submit",operationKey)){
                    entry.set("entrystatus","B");
                }
                if (StringUtils.equals("audit",operationKey)){
                    entry.set("entrystatus","C");
                }
                // Audit is left out, so a card user is only filled on save and submit. An existing
                // card user is never replaced; only empty lines get the current user's
                // manufacturing-person entry, which can be null when the map lacks that user.
                if (sysIsAuth && (StringUtils.equals("submit",operationKey)
                        || StringUtils.equals("save",operationKey))){
                    DynamicObject entrycarduser = entry.getDynamicObject("entrycarduser");
                    if (null == entrycarduser && userAuthAndUserManuPersMap != null){
                        entry.set("entrycarduser",userAuthAndUserManuPersMap.get(userId));
                    }
                }
            }
        }
    }

    /**
     * 获取当前工单组织是否启用资质卡管理 & mro制造人员
     * @param dataEntities 数据包
     */
    public Map<Long, DynamicObject> isUserAuthAndUserManuPersMap(DynamicObject[] dataEntities) {
        // Reports whether any bill's organisation enables qualification cards. If so, it looks up
        // manufacturing persons for the current user plus every card user already on the lines;
        // otherwise it returns the empty map without a lookup.
        Map<Long, DynamicObject> userIdAndManuPersMap = new HashMap<>(16);
        // 当前工单组织是否启用资质卡管理
        Boolean isAuth = getIsAuth(dataEntities);
        // 获取工时单制造人员列表
        List<Long> userIdList = getUserList(dataEntities);
        if (isAuth) {
            userIdAndManuPersMap = MRONRCUtils.getManuPersonByUserId(userIdList);
        }
        return userIdAndManuPersMap;
    }

    /**
     * 当前工单组织是否启用资质卡管理
     */
    public Boolean getIsAuth(DynamicObject[] dataEntities){
        // True as soon as one bill's organisation enables qualification cards, and it stays true
        // after that. An empty array gives false.
        Boolean isAuth = false;
        for (DynamicObject mrosws: dataEntities){
            DynamicObject org = mrosws.getDynamicObject("org");
            Boolean sysIsAuth = MRONRCUtils.getSysIsAuth(org);
            if (sysIsAuth && !isAuth){
                isAuth = true;
            }
        }
        return isAuth;
    }

    /**
     * 获取工时单制造人员列表
     */
    public List<Long> getUserList(DynamicObject[] dataEntities){
        // The current user is always first in the list. A card user is added only when both the
        // card record and its user are present. The list is not de-duplicated, so the same id can
        // appear several times.
        List<Long> userIdList = new ArrayList<>(16);
        // 获取当前登录用户
        Long userId = UserServiceHelper.getCurrentUserId();
        userIdList.add(userId);
        for (DynamicObject mrosws: dataEntities){
            DynamicObjectCollection billentry = mrosws.getDynamicObjectCollection("billentry");
            for (DynamicObject entry: billentry){
                DynamicObject entrycarduser = entry.getDynamicObject("entrycarduser");
                if (null != entrycarduser){
                    DynamicObject userInfo  = entrycarduser.getDynamicObject("user");
                    if (null != userInfo){
                        Long pkValue = (Long)userInfo.getPkValue();
                        userIdList.add(pkValue);
                    }
                }
            }
        }
        return userIdList;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs only for save and submit, after the transaction, so every line has its saved
        // primary key. Audit and other operations skip all syncing here.
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals("save",operationKey) || StringUtils.equals("submit",operationKey)){
            // These line ids double as back-bill ids in buildMroswsBackBillNo. dealChangeDataSync
            // fills mroswsSelectEntryIDMap, and dealManuftechFromMro reads it, so that call order
            // must stay.
            Set<Long> selectEntryIds = new HashSet<>(16);
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    Long entryPkValue = (Long)entry.getPkValue();
                    selectEntryIds.add(entryPkValue);
                }
            }
            // 构建mro制造流程卡编号
            buildMroswsBackBillNo(selectEntryIds);
            // 需要同步到mro制造工艺的维修工艺数据 key：维修工单id v:维修工艺分录数据包
            Map<String, List<DynamicObject>> mroswsSelectEntryIDMap = new HashMap<>(16);
            // 变更数据同步
            dealChangeDataSync(e.getDataEntities(),mroswsSelectEntryIDMap);
            // 将单据同步到mro制造工艺
            dealManuftechFromMro(mroswsSelectEntryIDMap);
        }
    }

    /**
     * 将单据同步到mro制造工艺
     */
    private void dealManuftechFromMro(Map<String, List<DynamicObject>> mroswsSelectEntryIDMap) {
        // The map keys are the repair bills' srcbillid values as strings. Only
        // manufacturing-process bills whose manufactureorderid equals one of those order ids are
        // loaded.
        QFilter mromanuFilter = new QFilter("manufactureorderid", "in", mroswsSelectEntryIDMap.keySet());
        // mro制造工艺按manufactureorderid(工单)唯一，
        // 直接判断工序分录里面是否存在相同的工序组和专业组合即可，不需要判断行号等信息
        DynamicObject[] mroManus = BusinessDataServiceHelper.load("sfc_mromanuftech",
                "manufactureorderid," +
                        "manufactureorderid," +
                        "baseunit," +
                        "baseqty," +
                        "manufactureorderid," +
                        "org," +
                        "billno," +
                        "billtype," +
                        "project," +
                        "mftentryseq," +
                        "processroute," +
                        "oprentryentity," +
                        "oprentryentity.seq," +
                        "oprno," +
                        "oprparent," +
                        "machiningtype," +
                        "oprprocessgroup," +
                        "oprprofessiona," +
                        "oprorg," +
                        "oprplanbegintime," +
                        "oprplanfinishtime," +
                        "oprctrlstrategy," +
                        "oprstandardqty," +
                        "oprqty," +
                        "oprunit," +
                        "overlapunit," +
                        "headqty," +
                        "headunit," +
                        "operationqty," +
                        "oprdescription," +
                        "oprworkhours," +
                        "oprworkhourunit," +
                        "oprstatus," +
                        "oprsourcetype," +
                        "oprswsentryid," +
                        "groentryentity.seq," +
                        "groprocessgroup," +
                        "grogroupstatus," +
                        "gromodifier," +
                        "gromodifytime," +
                        "groremark," +
                        "org," +
                        "qty," +
                        "oprproductionqty," +
                        "oprcustomhours," +
                        "upperratio," +
                        "floorratio," +
                        "basebatchqty," +
                        "upperqty," +
                        "floorqty," +
                        "mroswshours",
                mromanuFilter.toArray());
        // 查询维修工单的计划开始时间和结束时间
        Set<Long> orderIdSet = new HashSet<>(16);
        // Holds one plan-time pair per order id string. When an order has several tree lines, each
        // line overwrites the last, so the final line's times win.
        Map<String , Map<String,Object>> orderIdAndTimeMap = new HashMap<>(16);
        for (DynamicObject manus: mroManus){
            String manufactureorderid = manus.getString("manufactureorderid");
            // manufactureorderid is read as a string and must parse as a long. A non-numeric value
            // throws here.
            orderIdSet.add(Long.parseLong(manufactureorderid));
        }
        // The order ids come from the loaded process bills, not the map keys. A map key with no
        // process bill is not looked up at all.
        QFilter orderQFilter = new QFilter("id", "in", orderIdSet);
        DynamicObject[] pomMroOrders = BusinessDataServiceHelper.load("pom_mroorder",
                "planbegintime,planendtime",
                orderQFilter.toArray());
        for (DynamicObject pomMroOrder : pomMroOrders) {
            Long pkValue =(Long) pomMroOrder.getPkValue();
            DynamicObjectCollection treeentryentity = pomMroOrder.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                Map<String,Object> timeMap = new HashMap<>(16);
                timeMap.put("planbegintime",entry.get("planbegintime"));
                timeMap.put("planendtime",entry.get("planendtime"));
                orderIdAndTimeMap.put(pkValue.toString(),timeMap);
            }
        }

        // 维修工艺的工时汇总(key 工单id+用于识别的工序组和专业的唯一键值  值：工时)
        Map<String, BigDecimal> uniqueKeyAndHoursMap = new HashMap<>(16);

        // 查询当前维修工单的所有工艺详情
        QFilter mroswsFilter = new QFilter("srcbillid", "in", orderIdSet);
        // Loads every repair-process bill of each order, not only the ones in this batch. That way
        // the totals below cover all lines of the order.
        DynamicObject[] mroswsAllByOrderID = BusinessDataServiceHelper.load("pom_mrosws",
                "srcbillid," +
                        "progroup," +
                        "professiona," +
                        "workhours",
                mroswsFilter.toArray());
        for (DynamicObject mrosws: mroswsAllByOrderID){
            long srcbillid = mrosws.getLong("srcbillid");
            DynamicObjectCollection billentry = mrosws.getDynamicObjectCollection("billentry");
            for (DynamicObject entry: billentry){
                DynamicObject professiona = entry.getDynamicObject("professiona");
                DynamicObject progroup = entry.getDynamicObject("progroup");
                // Lines are grouped by order id plus the group/profession pair, and their hours
                // are summed. Example: on order 100, two lines with group 5, profession 7 and
                // hours 2 and 3 both give key "100-5-7", stored as 5.
                String uniqueKey = srcbillid + "-" + getUniqueKey(progroup, professiona);
                BigDecimal workhoursSum = uniqueKeyAndHoursMap.get(uniqueKey);
                BigDecimal workhours = entry.getBigDecimal("workhours");
                // The first line for a key seeds the sum with its own hours. Each later line for
                // that key is added to it.
                workhoursSum = null !=  workhoursSum ? workhoursSum.add(workhours):workhours;
                uniqueKeyAndHoursMap.put(uniqueKey,workhoursSum);
            }
        }
        // 开始遍历制造流程卡
        for (DynamicObject sfc : mroManus){
            // 获取流程卡关联的制造工单
            String manufactureorderid = sfc.getString("manufactureorderid");
            // 判断是否存在该制造工单
            if (mroswsSelectEntryIDMap.containsKey(manufactureorderid)){
                // This is null if the order was not found or has no tree entries. A new row
                // further down then gets no plan times.
                Map<String,Object> timeMap = orderIdAndTimeMap.get(manufactureorderid);
                // 获取关联生成的流程卡的维修工艺数据包
                List<DynamicObject> mroswsSelectEntry = mroswsSelectEntryIDMap.get(manufactureorderid);
                // 遍历关联的维修工艺信息pom_mrosws
                for (DynamicObject mroswsEntry: mroswsSelectEntry){
                    // 获取维修工艺的工序组和专业
                    DynamicObject progroup = mroswsEntry.getDynamicObject("progroup");
                    // Each repair-process line is matched to operations by group and profession
                    // alone. Sequence numbers and line ids play no part, so two lines with the
                    // same pair update the same operation.
                    DynamicObject professiona
                            = mroswsEntry.getDynamicObject("professiona");
                    // 当前的组合信息编码
                    String mroswsgroupprokey = getUniqueKey(progroup, professiona);
                    // Has the same form as the keys of uniqueKeyAndHoursMap, so hours is the
                    // order-wide total for this pair, or null when no line of the order has it.
                    String hoursUniqueKey = manufactureorderid + "-" + getUniqueKey(progroup, professiona);
                    // 遍历制造工艺的所有工序
                    DynamicObjectCollection oprentryentity = sfc.getDynamicObjectCollection("oprentryentity");

                    // 工时值
                    BigDecimal hours = uniqueKeyAndHoursMap.get(hoursUniqueKey);
                    // 默认为false
                    boolean isCreate = false;
                    // 如果当前维修工序组合键值存在mro制造工艺的工时中 直接将数据搞进去 如果不存在直接新增一行
                    int maxOprno = 0;
                    // Scans every operation, even after a match, so that maxOprno ends as the
                    // largest number across the whole collection. Rows added for earlier lines in
                    // this loop are scanned as well, so a later line with the same pair matches
                    // that new row instead of adding a second one.
                    for (DynamicObject sfcentry: oprentryentity){
                        // 获取制造流程卡里的制造工序号
                        int oprno = Integer.parseInt(sfcentry.getString("oprno"));
                        // oprno must hold an integer string. With operations 10, 20 and 40,
                        // maxOprno ends at 40.
                        if (maxOprno < oprno){
                            maxOprno = oprno;
                        }
                        // 查找制造流程卡里的每一行信息 组合维修工单工序和制造工单工序判断组合
                        DynamicObject oprprocessgroup = sfcentry.getDynamicObject("oprprocessgroup");
                        DynamicObject oprprofessiona = sfcentry.getDynamicObject("oprprofessiona");
                        BigDecimal mroswshours = sfcentry.getBigDecimal("mroswshours");
                        String sfcuniqueKey = getUniqueKey(oprprocessgroup, oprprofessiona);
                        Long sfcentryId = (Long)sfcentry.getPkValue();
                        // 工单+组合键
                        String sfcUniqueKey = manufactureorderid + "-" + sfcuniqueKey;
                        // 如果两个组合键相同，则写入工时
                        // 当发现存在相同的mro制造工序组和跟mro维修工艺的工序组和专业一样后 就找到MRO制造工艺上相同的单据
                        // 否则新增工序时取mro制造工序的最大工序号+10
                        if (StringUtils.equals(mroswsgroupprokey,sfcuniqueKey)){
                            // 找到MRO制造工艺上相同的单据
                            isCreate = true;
                            // 如果统计的工时不为空,直接复制到mro制造工艺的mro工时
                            if (null != hours){
                                // A matched operation gets the order-wide total, which replaces
                                // any earlier MRO hours. With no total, its current value is kept.
                                sfcentry.set("mroswshours",hours);
                            }

                        }else{
                            // 之前已经有了,后面组合键值不存在，并且之前存在mro工时 则清除工时为0(一次性更新)
                            if (sfcentryId != 0 && !uniqueKeyAndHoursMap.containsKey(sfcUniqueKey) && null != mroswshours
                                    && mroswshours.compareTo(BigDecimal.ZERO) > 0){
                                // Resets MRO hours to zero on a saved operation whose pair no
                                // longer occurs on any repair-process line of the order, but only
                                // if it held positive hours. The non-zero id check leaves rows
                                // without a saved id alone, such as those added in this loop.
                                sfcentry.set("mroswshours",BigDecimal.ZERO);
                            }
                        }

                    }
                    // 如果需要新增一行的
                    if (!isCreate){
                        // 追加到末尾
                        DynamicObject dynamicObject = oprentryentity.addNew();
                        // A new operation is numbered 10 past the largest existing number, so 10,
                        // 20 and 40 give 50. An empty operation list gives 10.
                        dynamicObject.set("oprno",String.valueOf(maxOprno + 10));
                        // The new row is marked with source type C and status A and belongs to the
                        // bill's organisation. Its quantities, ratios and work hours start at
                        // fixed defaults. Its unit and hour unit come from the repair line's
                        // work-hour unit.
                        dynamicObject.set("oprparent","1");
                        dynamicObject.set("oprorg",sfc.get("org"));
                        dynamicObject.set("oprproductionqty",sfc.get("qty"));
                        dynamicObject.set("oprstatus","A");
                        dynamicObject.set("oprprocessgroup",progroup);
                        dynamicObject.set("oprprofessiona",professiona);
                        dynamicObject.set("oprworkhourunit",mroswsEntry.get("enworkhourunit"));
                        dynamicObject.set("oprworkhours",BigDecimal.ZERO);
                        dynamicObject.set("oprcustomhours",BigDecimal.ZERO);
                        dynamicObject.set("oprsourcetype","C");
                        dynamicObject.set("upperratio",BigDecimal.ZERO);
                        dynamicObject.set("floorratio",BigDecimal.ZERO);
                        dynamicObject.set("basebatchqty",BigDecimal.ONE);
                        dynamicObject.set("headqty",BigDecimal.ONE);
                        dynamicObject.set("operationqty",BigDecimal.ONE);
                        dynamicObject.set("oprunit",mroswsEntry.get("enworkhourunit"));
                        dynamicObject.set("headunit",mroswsEntry.get("enworkhourunit"));
                        // Both limits copy oprqty from the row just created, which has not been
                        // set above, so they take whatever default the new row carries.
                        dynamicObject.set("upperqty",dynamicObject.getBigDecimal("oprqty"));
                        dynamicObject.set("floorqty",dynamicObject.getBigDecimal("oprqty"));
                        // 统计的工时不为空则制造工艺数据量复制统计的工时 否则复制维修工艺的工时
                        if (null != hours){
                            // The order-wide total is preferred. The single line's own work hours
                            // are used only when no total exists for the pair.
                            dynamicObject.set("mroswshours",hours);
                        }else{
                            dynamicObject.set("mroswshours",mroswsEntry.get("workhours"));
                        }
                        // Without plan times for the order, the new operation's plan begin and
                        // finish times are not set.
                        if (null != timeMap){
                            dynamicObject.set("oprplanbegintime",timeMap.get("planbegintime"));
                            dynamicObject.set("oprplanfinishtime",timeMap.get("planendtime"));
                        }
                    }
                }
            }
        }
        // 批量保存制造工艺
        DispatchServiceHelper.invokeBizService("mmc", "sfc", "MroManuftechAuditSaveService",
                "saveAuditMroManuftech", new Object[] {mroManus, "save"});

    }

    /**
     * 数据变更同步
     */
    private void dealChangeDataSync(DynamicObject[] dataEntities, Map<String, List<DynamicObject>> mroswsSelectEntryIDMap) {
        // The same per-line value map is stored in two indexes: mroswsUpdate under the line's
        // order number, and mromanuftechUpdate under the line id. Lines sharing an order number
        // overwrite each other, so the last such line in the batch is the one synced to the repair
        // order.
        Map<Long,Map<String,Object>> mromanuftechUpdate = new HashMap<>(16);
        Set<Long> changeEntryIds = new HashSet<>(16);
        Map<String , Map<String, Object>> mroswsUpdate = new HashMap<>(16);
        for (DynamicObject mrosws: dataEntities){
            DynamicObjectCollection billentry = mrosws.getDynamicObjectCollection("billentry");
            Long srcbillid = mrosws.getLong("srcbillid");
            List<DynamicObject> selectEntry = new ArrayList<>(16);
            for (DynamicObject entry : billentry) {
                long pkValue = (Long)entry.getPkValue();
                Map<String,Object> mroswsMap = new HashMap<>(16);
                String orderno = entry.getString("orderno");
                Object workdesc = entry.get("workdesc");
                Object workhours = entry.get("workhours");
                Object enworkhourunit = entry.get("enworkhourunit");
                Object progroup = entry.get("progroup");
                Object professiona = entry.get("professiona");
                mroswsMap.put("workdesc",workdesc);
                mroswsMap.put("workhours",workhours);
                mroswsMap.put("enworkhourunit",enworkhourunit);
                mroswsMap.put("orderno",orderno);
                mroswsMap.put("professiona",professiona);
                mroswsMap.put("progroup",progroup);
                mroswsUpdate.put(orderno,mroswsMap);
                mromanuftechUpdate.put(pkValue,mroswsMap);
                changeEntryIds.add(pkValue);
                selectEntry.add(entry);
            }
            // Each bill's lines are filed under its srcbillid as a string. Two bills in one batch
            // with the same source order replace each other, leaving the later bill's lines.
            mroswsSelectEntryIDMap.put(srcbillid.toString(),selectEntry);
        }
        // 第一步(将维修工艺的数据同步给维修工单)
        if (!mroswsUpdate.isEmpty()){
            Set<String> orderNoSet = mroswsUpdate.keySet();
            QFilter orderFilter = new QFilter("billno", "in", orderNoSet);
            // Only repair orders whose billno matches a line's order number and whose transaction
            // type number is MRO-0004_S are updated.
            orderFilter.and(new QFilter("transactiontype.number","=","MRO-0004_S"));
            DynamicObject[] pom_mroorders = BusinessDataServiceHelper.load("pom_mroorder",
                    "defectdesc,planhours,workhourunit,billno", orderFilter.toArray());
            // Every tree line of a matched order gets the same description, planned hours and hour
            // unit from the one line mapped to its bill number.
            for (DynamicObject pom_mroorder : pom_mroorders) {
                String billno = pom_mroorder.getString("billno");
                if (orderNoSet.contains(billno)){
                    Map<String, Object> stringObjectMap = mroswsUpdate.get(billno);
                    DynamicObjectCollection treeentryentity = pom_mroorder.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject entry : treeentryentity) {
                        entry.set("defectdesc",stringObjectMap.get("workdesc"));
                        entry.set("planhours",stringObjectMap.get("workhours"));
                        entry.set("workhourunit",stringObjectMap.get("enworkhourunit"));
                    }
                }
            }
            // The orders are saved together, before any manufacturing-process bill is touched.
            SaveServiceHelper.save(pom_mroorders);
        }
        // 处理编辑维修工艺后同步给制造工艺
        QFilter mromanuftechFilter = new QFilter("oprentryentity.oprswsentryid", "in", changeEntryIds);
        DynamicObject[] mromanuftechs = BusinessDataServiceHelper.load("sfc_mromanuftech",
                "baseunit," +
                        "baseqty," +
                        "manufactureorderid," +
                        "org," +
                        "billno," +
                        "billtype," +
                        "mftentryseq," +
                        "processroute," +
                        "oprentryentity," +
                        "oprno," +
                        "oprparent," +
                        "machiningtype," +
                        "oprprocessgroup," +
                        "oprprofessiona," +
                        "oprorg," +
                        "oprplanbegintime," +
                        "oprplanfinishtime," +
                        "oprctrlstrategy," +
                        "oprstandardqty," +
                        "oprqty," +
                        "oprunit," +
                        "overlapunit," +
                        "headqty," +
                        "headunit," +
                        "operationqty," +
                        "oprdescription," +
                        "oprworkhours," +
                        "oprworkhourunit," +
                        "oprstatus," +
                        "oprsourcetype," +
                        "oprswsentryid," +
                        "groprocessgroup," +
                        "grogroupstatus," +
                        "gromodifier," +
                        "gromodifytime," +
                        "groremark",
                        mromanuftechFilter.toArray());

        // An empty result skips the update and the save.
        if (null != mromanuftechs && mromanuftechs.length > 0){
            for (DynamicObject mromanuftech : mromanuftechs) {
                DynamicObjectCollection oprentryentity = mromanuftech.getDynamicObjectCollection("oprentryentity");
                for (DynamicObject oprentry : oprentryentity) {
                    long oprswsentryid = oprentry.getLong("oprswsentryid");
                    // Only operations linked to a line in this batch take on its group, profession
                    // and work hours. Other operations of the same bill are left as loaded.
                    if (mromanuftechUpdate.keySet().contains(oprswsentryid)){
                        Map<String, Object> stringObjectMap = mromanuftechUpdate.get(oprswsentryid);
                        oprentry.set("oprprocessgroup",stringObjectMap.get("progroup"));
                        oprentry.set("oprprofessiona",stringObjectMap.get("professiona"));
                        oprentry.set("oprworkhours",stringObjectMap.get("workhours"));
                    }
                }
                // Refreshes the bill's group entries with the current time and user after the
                // operation changes, before the bills are saved.
                ManuftechCreateBillUtil.setGroEntryEntityValue(mromanuftech,new Date(),
                        RequestContext.get().getCurrUserId());
            }
            SaveServiceHelper.save(mromanuftechs);
        }
    }

    /**
     * 构建mro制造流程卡编号
     * @param selectEntryIds 维修工艺分录id
     */
    private void buildMroswsBackBillNo(Set<Long> selectEntryIds) {
        // An empty id set skips loading, numbering and saving.
        if (!selectEntryIds.isEmpty()){
            QFilter entryQFilter = new QFilter("id", "in", selectEntryIds);
            DynamicObject[] mroswsback = BusinessDataServiceHelper.load("pom_mroswsback",
                    "billno", entryQFilter.toArray());
            // Asks the code-rule service for one number per loaded back bill. The numbers are used
            // by position, so numbers.get(i) belongs to mroswsback[i].
            List<String> numbers = CodeRuleServiceHelper.getNumbers("pom_mroswsback",
                    Arrays.asList(mroswsback.clone()));
            List<DynamicObject> updatemrosws =new ArrayList<>(16);
            for (int i = 0; i < mroswsback.length; i++) {
                DynamicObject mrosws = mroswsback[i];
                String billno = mrosws.getString("billno");
                // Only back bills with a blank number receive one. Numbers reserved for bills that
                // already have one go unused, and those bills are not saved again.
                if (StringUtils.isBlank(billno)){
                    mrosws.set("billno",numbers.get(i));
                    updatemrosws.add(mrosws);
                }
            }
            if (!updatemrosws.isEmpty()){
                SaveServiceHelper.save(updatemrosws.toArray(new DynamicObject[updatemrosws.size()]));
            }
        }
    }

    /**
     * 由工序组和专业组成唯一键
     */
    public String getUniqueKey(DynamicObject progroupd,DynamicObject professiona){
        // Joins the two primary keys with a hyphen. A null side adds nothing, so group 5 with
        // profession 7 gives "5-7", a missing profession gives "5-", and both missing give "-".
        String progroupdid = "";
        String professionaid = "";
        String result = "";
        if (null != progroupd){
            progroupdid = progroupd.getPkValue().toString();
        }
        if (null != professiona){
            professionaid = professiona.getPkValue().toString();
        }
        result = progroupdid + "-" + professionaid;
        return result;
    }
}
