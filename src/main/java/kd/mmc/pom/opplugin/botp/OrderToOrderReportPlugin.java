/*
 * Completes report bills that the conversion builds from production orders.
 * beforeBuildRowCondition limits which order entries can be pushed. afterConvert sets each bill's
 * book date, collects the order entry ids from sumentry, and queries their planned times and
 * route. It then loads those routes and, for material type C entries, rebuilds subentryentity from
 * the route's process activities through autoCreateActEntrys. Activity rows whose activity,
 * formula or resource falls outside the org's base data filter are left out, and each kept row's
 * actual quantity comes from the activity's formula.
 */
package kd.mmc.pom.opplugin.botp;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.DateChangeProHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pom.common.manufacture.utils.MftOrderReportUtils;

/**
 * 生产订单单据转换，生产订单转生产订单汇报单
 *
 */
public class OrderToOrderReportPlugin extends AbstractConvertPlugIn {
	
	private static Log logger = LogFactory.getLog(OrderToOrderReportPlugin.class);
	

	/**
	 * 控制条件拼接
	 */
	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		e.setCustFilterDesc(ResManager.loadKDString("（分录控制汇报数量 等于 是 and 分录（累计）汇报数量- 分录（累计）返修数量 小于 汇报上限数量) or 分录控制汇报数量 等于 否",
                "OrderToOrderReportPlugin_0", "mmc-pom-opplugin"));
		
		// An entry passes when report control is off, or when it is on and reportqty minus
		// repairqty is below repmaxqty. For example, reportqty 8, repairqty 2 and repmaxqty 10
		// give 6 < 10, so the entry passes; reportqty 12 gives 10, which is not below 10, so it is
		// blocked.
		e.setCustFilterExpression(" (treeentryentity.isconreportqty = true and treeentryentity.reportqty - treeentryentity.repairqty < treeentryentity.repmaxqty) or treeentryentity.isconreportqty = false");
		QFilter isconreportqtyTrue = new QFilter(" treeentryentity.isconreportqty", "=", Boolean.valueOf(true)) ;
		// States the same bound moved around to reportqty < repmaxqty + repairqty, so one field is
		// compared with an expression built from the other two.
		QFilter lessRepmaxqty = new QFilter("treeentryentity.reportqty", "<","treeentryentity.repmaxqty + treeentryentity.repairqty" ,true);
		QFilter isconreportqtyFalse = new QFilter(" treeentryentity.isconreportqty", "=", Boolean.valueOf(false));
		
		// Built as (control on AND under the limit) OR control off, matching the expression set
		// above.
		final QFilter qFilter = isconreportqtyTrue.and(lessRepmaxqty).or(isconreportqtyFalse);
		
		e.getCustQFilters().add(qFilter);
	}
	
	/**
	 * 自动带出子分录
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		String tgtMainType = this.getTgtMainType().toString();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		// These column names must match the keys that convertDsToMap reads back from each row.
		final String selectPro = "treeentryentity.processroute,treeentryentity.id,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.routereplace";

		List<Long> mftOrderIdsList = new ArrayList<>(10);
		// The cache is shared across all bills of this conversion, so bills with the same report
		// day and org cost a single book-date lookup.
		Map<String,Date> cacheBookDateMap = new HashMap<>(16);
		for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
			Date reportDate = extendedDataEntity.getDataEntity().getDate("reportdate");
			// The book date is set before the early return below, so every bill gets one even when
			// no order entry ids are found.
			extendedDataEntity.setValue("bookdate",getBookDate(reportDate,
					extendedDataEntity.getDataEntity().getDynamicObject("org").getLong("id"),
					cacheBookDateMap));
			
			DynamicObjectCollection sumentrys = (DynamicObjectCollection) extendedDataEntity.getValue("sumentry");
			for (DynamicObject row : sumentrys) {
				// Rows with a zero mftentryid are not linked to an order entry and are left out of
				// the query.
				if(null != row && 0 != row.getLong("mftentryid")) {
					mftOrderIdsList.add(row.getLong("mftentryid"));
				}
			}
		}

		// With no linked entries there is nothing to query, so no subentries are rebuilt.
		if(mftOrderIdsList.isEmpty()) {
			return;
		}
		
		QFilter qf = new QFilter("treeentryentity.id", "in", mftOrderIdsList);
		Map<Long,Map<String,Object>> dsMap = new HashMap<>(16);

		try(DataSet mftOrderEntryDataSets = 
				QueryServiceHelper.queryDataSet(this.getClass().getName(),"pom_mftorder",
						selectPro, qf.toArray(), null)){
			// dsMap maps each order entry id to its planned begin time, planned end time and route
			// id.
			dsMap = convertDsToMap(mftOrderEntryDataSets);
		}
		
		// Routes are loaded once for all bills, and afterwards looked up per entry by route id.
		Set<Long> routeIDSet = getRouteIDSet(dsMap);
		Map<Object, DynamicObject> routeMap = getRouteMap(routeIDSet);

		for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
			DynamicObject reportBill = extendedDataEntity.getDataEntity();
			// orgId stays 0 when the bill has no org; it then feeds the base data filters in
			// autoCreateActEntrys.
			Long orgId = 0L;
			if(null != reportBill && null != reportBill.getDynamicObject("org")) {
				orgId = reportBill.getDynamicObject("org").getLong("id");
			}
			
			DynamicObjectCollection sumentrys = (DynamicObjectCollection) extendedDataEntity.getValue("sumentry");
			for (DynamicObject sumentry : sumentrys) {
				if(null == sumentry) {
					continue;
				}
				
				String matertype = sumentry.getString("matertype");
				// 只处理物料类型为 C 的分录
				if(!"C".equals(matertype)) {
					continue;
				}
				
				Long mftOrderEntryId = sumentry.getLong("mftentryid");
				Map<String,Object> orderMap = dsMap.get(mftOrderEntryId);
				// Entries whose order entry id did not come back from the query keep their
				// converted subentries.
				if(null == orderMap) {
					continue;
				}
				List<DynamicObject> tgtList = new ArrayList<>(sumentrys.size());

				DynamicObjectCollection subRows = sumentry.getDynamicObjectCollection("subentryentity");
				Date planbegintime = null;
				if(orderMap.get("planbegintime") != null) {
					planbegintime = (Date)orderMap.get("planbegintime");
				}

				Date planendtime = null;
				if(orderMap.get("planendtime") != null) {
					planendtime = (Date)orderMap.get("planendtime");
				}

				Long pdmRoute = 0L;
				if(orderMap.get("pdmRoute") != null) {
					// The route id was stored as a boxed long, so it is parsed back from its
					// string form.
					pdmRoute = Long.parseLong(orderMap.get("pdmRoute").toString());
				}
			
				// 根据获取的路线id查询路线值
		   	    DynamicObject route = routeMap.get(pdmRoute);
	   	    	if(null != route) {
	   	    		// 执行自动填充
		   	        autoCreateActEntrys(planbegintime,planendtime,route,tgtList,sumentry,orgId);
		   	     
		     		  // 处理报工子分录
		   	        if(!tgtList.isEmpty()) {
		   	        	// Existing subentries are replaced only when at least one activity row was
		   	        	// generated; otherwise the converted rows stay.
		   	        	subRows.clear();
		   	        	subRows.addAll(tgtList);
		   	        }
	   	    	}
			}
		}
	}

	
	/**
	 * function:自动填充作业子分录
	 * param:planbegintime 计划开始时间, planendtime 计划结束时间, pdmRoute pdm路线 ,tgtList 报工单服务端的新值合集，sumentry 报工子分录, orgId 生产组织id
	 */
	private void autoCreateActEntrys(Date planbegintime, Date planendtime, DynamicObject pdmRoute,
			List<DynamicObject> tgtList, DynamicObject sumentry, Long orgId) {
		// seq counts across all processes and only for kept rows. For example, two processes with
		// 2 and 3 allowed activities give seq 1 to 5 in route order.
		int seq  = 0;
		DynamicObjectCollection pdmRouteProcessentrys = pdmRoute.getDynamicObjectCollection("processentry"); // 工序
		// The first pass only gathers ids, so each base data type is checked against the org with
		// a single query rather than once per activity.
		Set<Long> actIds = new HashSet<>(16);
		Set<Long> formulaIds = new HashSet<>(16);
		Set<Long> resourceIds = new HashSet<>(16);
		
		for (DynamicObject pdmRouteProcessentry : pdmRouteProcessentrys) {
			if(null == pdmRouteProcessentry) {
				continue;
			}
			DynamicObjectCollection  actEntryEntitys = pdmRouteProcessentry.getDynamicObjectCollection("actentryentity");
			for (DynamicObject actEntryEntity : actEntryEntitys) {
				if(null == actEntryEntity) {
					continue;
				}
				
				// 检验作业类型是否越权
				DynamicObject repactivity = actEntryEntity.getDynamicObject("activity");// 工序_作业
				if(null != repactivity) {
					actIds.add(repactivity.getLong("id"));
				}
				// 检验标准公式是否越权
				DynamicObject standardformula1 = actEntryEntity.getDynamicObject("standardformula1");// 工序_标准公式
				if(null != standardformula1) {
					formulaIds.add(standardformula1.getLong("id"));
				}
				// 检验标准资源是否越权
				DynamicObject actresource =  actEntryEntity.getDynamicObject("actresource");// 工序_资源
				if(null != actresource) {
					resourceIds.add(actresource.getLong("id"));
				}
			}
		}
		
		// getBaseDataFilter builds the org's usage filter for activities; the same pattern follows
		// for formulas and resources.
		QFilter actQFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_processactivity", orgId);
		
		Set<Long> actSelectedIds = filterByUseOrg(actIds,actQFilter,"mpdm_processactivity");
		
		QFilter processformulaQFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_processformula", orgId);
		Set<Long> formulaSelectedIds = filterByUseOrg(formulaIds,processformulaQFilter,"mpdm_processformula");
		
		QFilter resourcesQFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_resources", orgId);
		Set<Long> resourceSelectedIds = filterByUseOrg(resourceIds,resourcesQFilter,"mpdm_resources");
		
		
		for (DynamicObject pdmRouteProcessentry : pdmRouteProcessentrys) {
			if(null == pdmRouteProcessentry) {
				continue;
			}
			DynamicObjectCollection  actEntryEntitys = pdmRouteProcessentry.getDynamicObjectCollection("actentryentity");
			for (DynamicObject actEntryEntity : actEntryEntitys) {
				if(null == actEntryEntity) {
					continue;
				}
				
				// 检验作业、标准公式、标准资源是否越权
				DynamicObject repactivity = actEntryEntity.getDynamicObject("activity");// 工序_作业
				DynamicObject standardformula1 = actEntryEntity.getDynamicObject("standardformula1");// 工序_标准公式
				DynamicObject actresource =  actEntryEntity.getDynamicObject("actresource");// 工序_资源
				// 数据如果越权了，则不允许自动拉取
				if((null != repactivity  && !actSelectedIds.contains(repactivity.getLong("id"))) ||
						(null != standardformula1  && !formulaSelectedIds.contains(standardformula1.getLong("id"))) ||
						(null != actresource && !resourceSelectedIds.contains(actresource.getLong("id")))) {
					continue;
				}

				// The new row takes the subentryentity type of the report bill, so it can be put
				// straight into the sumentry's subentry collection.
				MainEntityType mainType = EntityMetadataCache.getDataEntityType("pom_mftorderreport");
				EntityType subEntryType = mainType.getAllEntities().get("subentryentity");
				//实例化
				DynamicObject subentryOrm =  new DynamicObject(subEntryType);

				// Setting the parent ties the new row to this sumentry before it is added to
				// subRows.
				subentryOrm.setParent(sumentry);
				
				seq = seq + 1;
				subentryOrm.set("seq", seq);

				subentryOrm.set("repactivity", repactivity);//作业
				subentryOrm.set("repbaseqty", actEntryEntity.get("baseqty"));//基本人数
			    
				subentryOrm.set("actstandardformula", actEntryEntity.get("standardformula1"));//标准公式
				subentryOrm.set("represources", actEntryEntity.get("actresource"));//标准资源
				
				// The actual begin and finish times default to the order entry's planned times.
				subentryOrm.set("repactualbegintime", planbegintime);//实际开始时间
				subentryOrm.set("repactualfinishtime", planendtime);//实际完工时间
				
			    BigDecimal repactualqty = new BigDecimal(0);
		 		try {
					DynamicObject processactivity = actEntryEntity.getDynamicObject("activity");// 作业
					if(null != processactivity) {
						Object processactivityPk = processactivity.getPkValue();
						if(null != processactivityPk) {

							 processactivity = BusinessDataServiceHelper.loadSingleFromCache(processactivityPk,
					                 "mpdm_processactivity");
	
							 // The formula runs on the row after its activity, base quantity,
							 // formula, resource and times are set, and uses the activity reloaded
							 // from cache.
							 repactualqty = MftOrderReportUtils.runFormula(subentryOrm,processactivity);
						}
					}
				} catch (Exception e) {
					// A formula error is logged and the quantity stays zero, so one bad formula
					// does not stop the conversion.
					logger.info("公式执行出错,请检查公式语法是否正确", e);
				}
				
				subentryOrm.set("repactualqty", repactualqty);//实际产量
				tgtList.add(subentryOrm);
			}
		}
		
		
	}
	
	/**
	 * function:校验基础资料的使用组织是否越权
	 * param: 需要查询的基础资料id,联查前置过滤条件,联查数据的实体名称
	 * return:可用的基础资料主键合集
	 */
	private Set<Long> filterByUseOrg(Set<Long> actIds, QFilter actQFilter,String baseDataName) {
		Set<Long> actSelectedIds = new HashSet<>(16);
		
		// Starts from the requested ids and, when an org filter is given, combines it in so that
		// only base data the org may use is returned.
		QFilter actQueryFilter =  new QFilter("id", "in", actIds);
		if( null != actQFilter) {
			actQueryFilter.and(actQFilter);
		}
		Map<Object, DynamicObject> actMap = BusinessDataServiceHelper.loadFromCache(baseDataName,"id",
				actQueryFilter.toArray());
		
		
		// The result holds the ids of the records returned by loadFromCache; the caller treats any
		// id not in it as outside the org's scope.
		for (Map.Entry<Object, DynamicObject>objectDynamicObjectEntry : actMap.entrySet()) {
			DynamicObject actObj = objectDynamicObjectEntry.getValue();
	        if(null != actObj) {
	        	actSelectedIds.add(actObj.getLong("id"));
	        }
		}
		return actSelectedIds;
	}
	
	/**
	 * function: 根据汇报日期和生产组织获取记账日期，按日期和组织缓存
	 */
	private Date getBookDate(Date reportDate, Long orgID, Map<String,Date> cacheBookDateMap) {

    	// The key uses the day part of the report date joined by "_" to the org id, so reports at
    	// different times on the same day share one entry. The lookup itself still receives the
    	// full report date.
    	Date shortReportDate = DateUtils.getShortDate(reportDate);
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	String mapKeys = sdf.format(shortReportDate)+"_"+String.valueOf(orgID);
    	Date bookDate = cacheBookDateMap.get(mapKeys);
    	if(bookDate == null) {
		    bookDate = DateChangeProHelper.getBookDate(reportDate,orgID);
		    cacheBookDateMap.put(mapKeys,bookDate);
	    }
	    return bookDate;
	}
	
	/**
	 * function:转换查询到的DS 成 Map
	 * param: DataSet ds
	 * return Map<Long,Map<String,Object>>
	 */
	private Map<Long,Map<String,Object>> convertDsToMap(DataSet ds) {
		if(ds == null) {
			return Collections.emptyMap();
		}
		
		Map<Long,Map<String,Object>> returnMap = new HashMap<Long,Map<String,Object>>(16);
		
		// A repeated entry id overwrites the earlier row, so each order entry id keeps one set of
		// values.
		while(ds.hasNext()) {
			Row mftOrderEntryRow = ds.next();
			
			long entryId = mftOrderEntryRow.getLong("treeentryentity.id"); //工单子分录id
			Date planbegintime = mftOrderEntryRow.getDate("treeentryentity.planbegintime"); //计划开始时间
			Date planendtime = mftOrderEntryRow.getDate("treeentryentity.planendtime"); //计划结束时间
			
			long pdmRoute = mftOrderEntryRow.getLong("treeentryentity.processroute"); //pdm路线id
			Map<String,Object> paramMap = new HashMap<>(16);
			paramMap.put("planbegintime", planbegintime);
			paramMap.put("planendtime", planendtime);
			paramMap.put("pdmRoute", pdmRoute);

			// The map key is the order entry id, which matches the mftentryid read from each
			// sumentry.
			returnMap.put(entryId, paramMap);
		}
		
		return returnMap;
	}
	
	/**
	 * function:获取路线/路线版本id合集
	 * param:Map<Long,Map<String,Object>> 工单分录数据集合
	 * return:路线/路线版本id合集
	 */
	private Set<Long> getRouteIDSet(Map<Long,Map<String,Object>> dsMap) {
		if(dsMap == null || dsMap.isEmpty()) {
			return Collections.emptySet();
		}
		
		Set<Long> rtIDSet = new HashSet<>(16);
		Map<String,Object> paramMap = null;
		for(Map.Entry<Long,Map<String,Object>> paramMaps : dsMap.entrySet()) {
		   paramMap = paramMaps.getValue();
		   long pdmRoute = 0;
		   if(paramMap.get("pdmRoute") != null) {
			   pdmRoute = Long.parseLong(paramMap.get("pdmRoute").toString());
		   }
			// Zero means the order entry has no route, so it is left out of the route query.
			if(0 != pdmRoute) {
				rtIDSet.add(pdmRoute);
			}
		}
		return rtIDSet;
	}

	/**
	 * function:查询工艺路线定义版&作业数据
	 * param:Set<Long>--工艺路线定义版的Id
	 * return Map<Object, DynamicObject>  
	 */
		private Map<Object, DynamicObject> getRouteMap(Set<Long> rtIDSet) {
			//拼接过滤条件
			QFilter qfilter = new QFilter("id", "in", rtIDSet);
			// Loads each route with its process rows and their activity fields (activity, base
			// quantity, standard formula, resource and the activity's creator org) that
			// autoCreateActEntrys reads; the returned map is keyed by route id.
			return BusinessDataServiceHelper.loadFromCache("pdm_route",
					"processentry,processentry.actentryentity,actentryentity.activity,actentryentity.baseqty,"
							+ "actentryentity.standardformula1,actentryentity.actresource,actentryentity.activity.creatorg",
					new QFilter[]{qfilter});
		}

}
