/*
 * Fills in the target manufacturing-technics documents after a BOTP conversion from order entries,
 * adding routing and operation entry rows that the conversion itself does not build. afterConvert
 * first reads every target to collect source entry ids, route ids, work-card ids and org ids,
 * loads the related data in batches, then walks the targets again to build rows. For the
 * sfc_mromanuftech target it picks one source of operation rows per target: a subcontract entry,
 * linked panel templates, or a work card. For other targets it rebuilds the production-sequence
 * and operation entries from the loaded pdm_route and then sets accounting orgs resolved in one
 * batch. The other event overrides have empty bodies.
 */
package kd.mmc.pom.opplugin.botp;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 根据生产订单生成工艺路线BOTP
 */
public class MftOrderToManFtechOp extends AbstractConvertPlugIn {

	private static final Log logger = LogFactory.getLog(MftOrderToManFtechOp.class);
	
    @Override
    public void initVariable(InitVariableEventArgs e) {

    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

    }

    @Override
    public void afterBuildRowCondition(AfterBuildRowConditionEventArgs e) {

    }

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {

    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {

    }

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {

    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {

    }

    @Override
    public void beforeCreateTarget(BeforeCreateTargetEventArgs e) {

    }

    @Override
    public void afterCreateTarget(AfterCreateTargetEventArgs e) {

    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

    }

    @Override
    public void beforeCreateLink(BeforeCreateLinkEventArgs e) {

    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {

    }
    
    /**
     * 由委外分录生成工序分录数据
     *
     * @param technicsObj 目标数据包
     * @param orderEntryObj 源单分录
     * @param swsEntryObj 委外分录
     */
    private static void createSWSOprEntryData(DynamicObject technicsObj, DynamicObject orderEntryObj, DynamicObject swsEntryObj) {
        // A null subcontract entry, for example when sourceentryseq has no match in the loaded
        // subcontract map, adds no operation row and skips the group-entry call.
        if (null != swsEntryObj) {
            // addNew appends the new row to the target's own oprentryentity collection, so it
            // becomes part of the converted document.
            DynamicObject newEntryObj = technicsObj.getDynamicObjectCollection("oprentryentity").addNew();

            // 由委外分录设置工序分录值
            ManuftechCreateBillUtil.setSWSOprEntryEntityValue(technicsObj, swsEntryObj, orderEntryObj, newEntryObj);
            // Passes the current time and the current user id to setGroEntryEntityValue, only
            // after the operation row has been added and filled.
            ManuftechCreateBillUtil.setGroEntryEntityValue(technicsObj, new Date(), RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 由工艺路线产生工艺路线（生产序列分录）数据
     *
     * @param orderTechnicsObj 目标工艺路线
     * @param orderEntryObj 源单分录
     * @param processRouteMap 工艺路线缓存map
     */
    private static void createProEntryData(DynamicObject orderTechnicsObj, DynamicObject orderEntryObj, Map<Object, DynamicObject> processRouteMap) {
        DynamicObject processRouteObj = orderTechnicsObj.getDynamicObject("processroute");
        // The target's processroute reference is swapped for the fully loaded route from
        // processRouteMap, keyed by primary key, because only the loaded object is read for its
        // entryentity rows here.
        processRouteObj = processRouteMap.get(processRouteObj.getPkValue());
        // The sort works in place on the loaded route's collection, ascending by processseq, so
        // rows are copied in sequence order rather than storage order.
        processRouteObj.getDynamicObjectCollection("entryentity").sort((o1, o2) -> {
            return Integer.compare(o1.getInt("processseq"), o2.getInt("processseq"));
        });

        for (int i = 0; i < processRouteObj.getDynamicObjectCollection("entryentity").size(); i++) {
            DynamicObject entryObj = processRouteObj.getDynamicObjectCollection("entryentity").get(i);
            DynamicObject newEntryObj = orderTechnicsObj.getDynamicObjectCollection("proentryentity").addNew();
            ManuftechCreateBillUtil.setProEntryEntityValue(entryObj, orderEntryObj, newEntryObj);
            // seq is renumbered by position after sorting, so a route with processseq 30, 10, 20
            // yields rows with seq 1, 2, 3 in processseq order 10, 20, 30.
            newEntryObj.set("seq", i + 1);
        }
    }

    /**
     * 由工艺路线工序明细产生工序明细（工序分录）数据
     *
     * @param orderTechnicsObj 工艺路线
     * @param orderEntryObj 源单分录
     * @param processRouteMap 工艺路线批量数据map
     */
    private static void createOprEntryData(DynamicObject orderTechnicsObj, DynamicObject orderEntryObj, Map<Object, DynamicObject> processRouteMap) {
        DynamicObject processRouteObj = orderTechnicsObj.getDynamicObject("processroute");
        // Same lookup as in createProEntryData: the loaded route object from the shared map
        // replaces the target's reference before its processentry rows are read.
        processRouteObj = processRouteMap.get(processRouteObj.getPkValue());

        // 根据上级工序代码、工序号升序
        processRouteObj.getDynamicObjectCollection("processentry").sort((o1, o2) -> {
            // Rows order by parent first and operationno second, so (parent 0, op 20), (parent 1,
            // op 5), (parent 0, op 10) become op 10, op 20, op 5.
            int result = Integer.compare(o1.getInt("parent"), o2.getInt("parent"));
            if (result == 0) {
                result = Integer.compare(o1.getInt("operationno"), o2.getInt("operationno"));
            }
            return result;
        });
        // seq counts only rows that pass the date filter, so dropped rows leave no gaps: keeping
        // the first and third of three rows gives seq 1 and 2.
        int seq = 0;
        for (int i = 0; i < processRouteObj.getDynamicObjectCollection("processentry").size(); i++) {
            DynamicObject entryObj = processRouteObj.getDynamicObjectCollection("processentry").get(i);
            //过滤基期有效日期和基期失效日期
            Date processRouteValidDate = entryObj.getDate("entryvaliddate");
            Date processRouteInvalidDate = entryObj.getDate("entryinvaliddate");
            Date expendTime = orderEntryObj.getDate("expendbomtime");
            // A row missing either date, or a source entry without expendbomtime, is always kept.
            // Otherwise expendbomtime must fall strictly between the valid and invalid dates, so a
            // date equal to either bound excludes the row.
            if (processRouteInvalidDate == null || processRouteValidDate == null || expendTime == null || (processRouteInvalidDate.after(expendTime) && processRouteValidDate.before(expendTime))) {
                DynamicObject newEntryObj = orderTechnicsObj.getDynamicObjectCollection("oprentryentity").addNew();
                ManuftechCreateBillUtil.setOprEntryEntityValue(entryObj, orderEntryObj, newEntryObj);
                // Every kept operation row takes the target header's qty as its production qty,
                // unchanged.
                newEntryObj.set("oprproductionqty", orderTechnicsObj.getBigDecimal("qty"));
                seq++;
                newEntryObj.set("seq", seq);
                // 设置工序产出物和消耗物信息
                ManuftechCreateBillUtil.setActSubEntryEntityValue(entryObj, orderEntryObj, newEntryObj);
            }
        }
    }

    // 由关联模板的工序产生工序明细数据
    private static void createPaneldefOprEntryData(DynamicObject technicsObj, DynamicObject orderEntryObj, Map<Object, DynamicObject> paneldefObjMap) {
        // Each mulpaneldef entry names a panel template through fbasedataid; a template missing
        // from paneldefObjMap is skipped below.
        DynamicObjectCollection mulpaneldef = orderEntryObj.getDynamicObjectCollection("mulpaneldef");
        DynamicObject workcard = technicsObj.getDynamicObject("workcard");
        // Without a workcard the hour type is the empty string, so only panel times whose progroup
        // paneltimetype equals that empty string pass the filter.
        String cardhourtype = null == workcard ? "" : workcard.getString("cardhourtype");
        // 工序名称（工序组）+工种作为key，key相同的产生一条工序明细数据
        Map<String, Map<String, Object>> oprMap = new HashMap<>(16);
        for (DynamicObject obj : mulpaneldef) {
            DynamicObject paneldef = paneldefObjMap.get(obj.getDynamicObject("fbasedataid").getPkValue());
            if (null != paneldef) {
                DynamicObjectCollection paneltimes = paneldef.getDynamicObjectCollection("paneltimes");
                for (DynamicObject paneltime : paneltimes) {
                    DynamicObject progroup = paneltime.getDynamicObject("progroup");
                    if (null != progroup && cardhourtype.equals(progroup.getString("paneltimetype"))) {
                        // A missing major puts an empty string in the key, so all panel times of
                        // one progroup without a major merge into one row; progroup 5 with no
                        // major gives key 5#.
                        Object majorPk = paneltime.getDynamicObject("major") == null ? "" : paneltime.getDynamicObject("major").getPkValue();
                        String key = progroup.getPkValue() + "#" + majorPk;
                        if (oprMap.containsKey(key)) {
                            // A repeated key adds its workhours to the stored total: panel times
                            // of 2 and 3 hours under the same key end up as one operation with 5
                            // hours.
                            BigDecimal workhours = paneltime.getBigDecimal("workhours").add((BigDecimal) oprMap.get(key).get("workhours"));
                            oprMap.get(key).put("workhours", workhours);
                        } else {
                            // The first panel time for a key stores the progroup, major and
                            // workhours that later rows with the same key accumulate into.
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("progroup", progroup);
                            map.put("major", paneltime.getDynamicObject("major"));
                            map.put("workhours", paneltime.getBigDecimal("workhours"));
                            oprMap.put(key, map);
                        }
                    }
                }
            }
        }
        if (null != oprMap) {
            int i = 0;
            // Row order follows HashMap iteration order, not template order, and each group
            // becomes exactly one operation row.
            for (Map.Entry<String, Map<String, Object>> entry : oprMap.entrySet()) {
                Map<String, Object> oprInfo = entry.getValue();
                DynamicObject newEntryObj = technicsObj.getDynamicObjectCollection("oprentryentity").addNew();
                // oprno steps by 10 from the row index: the first row gets 10, the third gets 30,
                // stored as strings.
                newEntryObj.set("oprno", (i + 1) * 10 + "");
                ManuftechCreateBillUtil.setPaneldefOprEntryEntityValue(technicsObj, oprInfo, orderEntryObj, newEntryObj);
                newEntryObj.set("seq", i + 1);
                i++;
            }
            // The group-entry call runs once after all rows are added, even when no panel time
            // matched and no row was created.
            ManuftechCreateBillUtil.setGroEntryEntityValue(technicsObj, new Date(), RequestContext.get().getCurrUserId());
        }
    }
    
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        // Only target data entities of the target main type are processed; each carries its source
        // entry in mftentryseq.
        ExtendedDataEntity[] entities = targetExtDataEntitySet.FindByEntityKey(tgtMainType);
        // 组织set,最后需要批量处理找财务组织
        Set<Long> orgIds = new HashSet<Long>(entities.length);
        // 存放源单分录Id
        Set<Object> srcEntryIds = new HashSet<Object>(entities.length);
        // 工艺路线id set,用于批量加载工艺路线
        Set<Object> processRouteIds = new HashSet<>(entities.length);
        Set<Object> cardworkdetailIds = new HashSet<>(entities.length);

        // entryMap is filled by the helper call in whichever branch runs, keyed by source entry id
        // and read back through each target's mftentryseq.
        Map<Object, DynamicObject> entryMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : entities) {
            // Route and work-card ids are gathered only from targets that have a source entry,
            // while org ids come from every target that has an org.
            if (dataEntity.getDataEntity().getDynamicObject("mftentryseq") != null) {
                srcEntryIds.add(dataEntity.getDataEntity().getDynamicObject("mftentryseq").getPkValue());
                if (dataEntity.getDataEntity().getDynamicObject("processroute") != null) {
                    processRouteIds.add(dataEntity.getDataEntity().getDynamicObject("processroute").getPkValue());
                }
                if(tgtMainType.equals("sfc_mromanuftech") && dataEntity.getDataEntity().getDynamicObject("workcard") != null){
                    cardworkdetailIds.add(dataEntity.getDataEntity().getDynamicObject("workcard").getPkValue());
                }
            }
            if (dataEntity.getDataEntity().getDynamicObject("org") != null) {
                orgIds.add(dataEntity.getDataEntity().getDynamicObject("org").getLong("id"));
            }
        }
        // The sfc_mromanuftech target builds operation rows from subcontract, template or
        // work-card data; every other target type builds them from routes.
        if(tgtMainType.equals("sfc_mromanuftech")){
        	ManuftechCreateBillUtil.getMroOrderEntityMap(getSrcMainType().getName(), srcEntryIds, entryMap);
        	// 工作卡集合
        	QFilter cardfilter = new QFilter("id", "in", cardworkdetailIds);
            // Work cards are loaded in one batch, keyed by primary key, from the ids gathered in
            // the first loop.
            Map<Object, DynamicObject> cardDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mpdm_mrocardroute", new QFilter[]{cardfilter});
            
            // 所有委外工序分录id
            Set<Long> swsEntryIds = new HashSet<Long>(entryMap.size());
            // 关联模板
            Set<Object> paneldefIds = new HashSet<Object>(16);
            for (Map.Entry<Object, DynamicObject> entrys : entryMap.entrySet()) {
                Long sourceentryseq = entrys.getValue().getLong("sourceentryseq");
                DynamicObjectCollection mulpaneldef = entrys.getValue().getDynamicObjectCollection("mulpaneldef");
                // Both null and zero sourceentryseq mean no subcontract entry, so neither is
                // queried.
                if (null != sourceentryseq && !sourceentryseq.equals(0L)) {
                    swsEntryIds.add(sourceentryseq);
                }
                // 获取所有关联模板
                if (null != mulpaneldef && mulpaneldef.size() > 0) {
                    for (DynamicObject obj : mulpaneldef) {
                        // Template ids from all source entries go into one set, so a template
                        // shared by several entries is loaded once.
                        paneldefIds.add(obj.getDynamicObject("fbasedataid").getPkValue());
                    }
                }
            }
            Map<Object, DynamicObject> swsEntryEntityMap = ManuftechCreateBillUtil.getSWSEntryEntityMap(swsEntryIds);
            // 加载关联模板对应的缓存
            QFilter paneldeffilter = new QFilter("id", "in", paneldefIds);
            Map<Object, DynamicObject> paneldefObjMap = BusinessDataServiceHelper.loadFromCache("mpdm_paneldef", new QFilter[]{paneldeffilter});
            // Each target takes its operation rows from exactly one source, chosen by the
            // precedence below.
            for (ExtendedDataEntity dataEntity : entities) {
                DynamicObject orderEntryObj = entryMap.get(dataEntity.getDataEntity().getDynamicObject("mftentryseq").getPkValue());
                Long sourceentryseq = orderEntryObj.getLong("sourceentryseq");
                DynamicObjectCollection mulpaneldef = orderEntryObj.getDynamicObjectCollection("mulpaneldef");
                // 产生工序分录数据
                if ("pom_mrosws".equals(orderEntryObj.getString("sourcebilltype")) && null != sourceentryseq && !sourceentryseq.equals(0L)) {
                    createSWSOprEntryData(dataEntity.getDataEntity(), orderEntryObj, swsEntryEntityMap.get(sourceentryseq));
                } else if (null != mulpaneldef && mulpaneldef.size() > 0) {
                    createPaneldefOprEntryData(dataEntity.getDataEntity(), orderEntryObj, paneldefObjMap);
                } else if(orderEntryObj.getDynamicObject("workcard") != null){
                	// The target's own pageseq is passed so only matching work-card rows are
                	// copied.
                	createCardOprEntryData(dataEntity.getDataEntity(), orderEntryObj, cardDynamicObjectMap,dataEntity.getDataEntity().getString("pageseq"));
                }
            }
        }else{
        	ManuftechCreateBillUtil.getOrderEntityMap(getSrcMainType().getName(), srcEntryIds, entryMap);
        	// 获取工艺路线
            new QFilter("id", "in", processRouteIds);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pdm_route");
            // Routes are loaded in one call by the gathered ids, using the pdm_route metadata,
            // then indexed by primary key for both create methods.
            DynamicObject[] processRoutes = BusinessDataServiceHelper.load(processRouteIds.toArray(), dataEntityType);
            Map<Object, DynamicObject> processRouteMap = new HashMap<>(16);
            // 处理map,key为工艺路线id
            for (DynamicObject processRoute : processRoutes) {
                processRouteMap.put(processRoute.getPkValue(), processRoute);
            }

            // 构造下游单据数据包
            for (ExtendedDataEntity dataEntity : entities) {
                DynamicObject entity = dataEntity.getDataEntity();
                DynamicObject orderEntryObj = entryMap.get(entity.getDynamicObject("mftentryseq").getPkValue());
                // 如果有工艺路线则产生工艺路线（生产序列分录）和工序明细主数据（工序分录）
                if (orderEntryObj.getDynamicObject("processroute") != null) {
                    // Any existing proentryentity rows are removed so the rebuilt rows are the
                    // only ones; oprentryentity is not cleared, so new operation rows are appended
                    // after any already present.
                    entity.getDynamicObjectCollection("proentryentity").removeAll(entity.getDynamicObjectCollection("proentryentity"));
                    // 产生工艺路线（生产序列分录）主数据
                    createProEntryData(entity, orderEntryObj, processRouteMap);
                    // 产生工序明细（工序分录）主数据
                    createOprEntryData(entity, orderEntryObj, processRouteMap);
                    // 根据工艺路线值改变排产方式值
                    ManuftechCreateBillUtil.setPorValue(entity, "processreference");
                    // 工序承担组织
                    orgIds.addAll(entity.getDynamicObjectCollection("oprentryentity").stream()
                            .filter(x -> x.getDynamicObject("oprorg") != null).map(x -> x.getDynamicObject("oprorg").getLong("id"))
                            .collect(Collectors.toSet()));
                }
            }
            // 批量通过组织找财务组织
            Map<Long, Object> data = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
            // data maps each collected manufacturing org id, from headers and operation rows, to
            // an accounting-org id; orgMap loads those accounting orgs in one query keyed by id.
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                    new QFilter[]{new QFilter("id", "in", data.values())});

            // A second pass is needed because the batch org lookup needs the org ids of every
            // target and every operation row first.
            for (ExtendedDataEntity dataEntity : entities) {
                DynamicObject entity = dataEntity.getDataEntity();
                DynamicObject orderEntryObj = entryMap.get(entity.getDynamicObject("mftentryseq").getPkValue());
                // 设置财务组织
                if (entity.getDynamicObject("org") != null) {
                    // The header's accountingorg is resolved in two steps: org id to
                    // accounting-org id through data, then that id to the loaded org through
                    // orgMap.
                    entity.set("accountingorg", orgMap.get(data.get(entity.getDynamicObject("org").getLong("id"))));
                }
                // 如果有工艺路线则处理工序明细
                if (orderEntryObj.getDynamicObject("processroute") != null) {
                    // Operation-level accounting orgs are set only for targets whose source entry
                    // has a route, the same condition under which their operation rows were built.
                    ManuftechCreateBillUtil.setOprEntryAccountingOrgValue(entity, data, orgMap);
                }
            }
        }
    }

    /**
     * 由工作卡详细卡产生工序明细（工序分录）数据
     *
     * @param orderTechnicsObj 目标工艺路线
     * @param orderEntryObj 源单分录
     * @param workcarddetailMap 工作卡详细卡批量数据map
     * @param pageSeq 页序号
     */
    private static void createCardOprEntryData(DynamicObject orderTechnicsObj, DynamicObject orderEntryObj, Map<Object, DynamicObject> workcarddetailMap, String pageSeq) {
        // The card is found by the target's workcard id, the same ids afterConvert used to load
        // the map.
        DynamicObject workcarddetail = workcarddetailMap.get(orderTechnicsObj.getDynamicObject("workcard").getPkValue());

        // An unknown card leaves the target untouched, with no hours, no rows and no group-entry
        // call.
        if(null != workcarddetail){
        	orderTechnicsObj.set("workhourunit", workcarddetail.get("workunit"));
        	orderTechnicsObj.set("actualhours", workcarddetail.get("sumhours"));
        	
        	for (int i = 0; i < workcarddetail.getDynamicObjectCollection("processentry").size(); i++) {
                DynamicObject entryObj = workcarddetail.getDynamicObjectCollection("processentry").get(i);
                // Only card rows whose pageseq1 equals the target's page sequence are copied, so
                // pageSeq must not be null.
                if(pageSeq.equals(entryObj.getString("pageseq1"))){
                	DynamicObject newEntryObj = orderTechnicsObj.getDynamicObjectCollection("oprentryentity").addNew();
                    ManuftechCreateBillUtil.setCardOprEntryEntityValue(orderTechnicsObj,entryObj, orderEntryObj, newEntryObj);
                    newEntryObj.set("oprproductionqty", orderTechnicsObj.getBigDecimal("qty"));
                    newEntryObj.set("oprworkhourunit", workcarddetail.get("workunit"));
                    // seq uses the row's position in the card rather than a running count, so
                    // keeping card rows 2 and 4 gives seq 2 and 4.
                    newEntryObj.set("seq", i+1);
                    // 设置工序产出物和消耗物信息
                    ManuftechCreateBillUtil.setActSubEntryEntityValue(entryObj, orderEntryObj, newEntryObj, "sfc_mromanuftech");
                }
            }
        	ManuftechCreateBillUtil.setGroEntryEntityValue(orderTechnicsObj, new Date(), RequestContext.get().getCurrUserId());
        }
    }
}
