/*
 * Rebuilds the billentry rows of each converted bill from the entries of standard work sheets that
 * the caller passes in the custom convert parameters. initVariable keeps those parameters, and
 * afterConvert reads them, so initVariable must run first. A swsEntryIds set applies one entry
 * list to every bill, while a swsEntryMap keys the entry lists by each bill's sorderno. If both
 * keys are present, setSwsEntryInfo runs twice, and the second pass replaces the first because
 * each pass clears the rows.
 */
package kd.mmc.pom.opplugin.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.business.mroorder.DocTypeParamHelper;

/**
 * 运维标准作业单引用生成插件
 *
 */
public class MROSWSReferCreateConvertPlugin extends AbstractConvertPlugIn {
	
	/**
	 * Stays null until initVariable stores the custom parameters; afterConvert and setSwsEntryInfo
	 * both read it.
	 */
	private Map<String, String> customParams = null;
	
	public void initVariable(InitVariableEventArgs e) {
		customParams = e.getConvertArgs().getCustomParams();
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		
		if(customParams.containsKey("swsEntryIds")) {
			Set<Long> swsEntryIds = SerializationUtils.fromJsonString(customParams.get("swsEntryIds"), Set.class);
			setSwsEntryInfo(e,swsEntryIds,null);
		}
		
		if(customParams.containsKey("swsEntryMap")) {
			Map<String,List<Long>> swsEntryMap = SerializationUtils.fromJsonString(customParams.get("swsEntryMap"), Map.class);
			// All listed ids are merged into one set so that a single load fetches every sheet
			// needed; the map is still passed along for the per-bill filtering.
			Set<Long> swsEntryIds = new HashSet<Long>(16);
			for(Map.Entry<String, List<Long>> entrys : swsEntryMap.entrySet()) {
				List<Long> ids = entrys.getValue();
				swsEntryIds.addAll(ids);
			}
			setSwsEntryInfo(e,swsEntryIds,swsEntryMap);
		}
		
	}
	
	/**
	 * 处理任务分派分录信息到制令
	 * 先清空目标单原有分录，再按本次下推范围重新生成分录
	 * @param e
	 * @param swsEntryIds
	 * @param swsEntryMap
	 */
	private void setSwsEntryInfo(AfterConvertEventArgs e,Set<Long> swsEntryIds,Map<String,List<Long>> swsEntryMap) {
		//分派人
		DynamicObject carduser = null;
		if(customParams.containsKey("carduser")) {
			// The assignee is optional, but if present it must be a numeric id, or Long.parseLong
			// throws NumberFormatException.
			Long carduserId = Long.parseLong(customParams.get("carduser"));
			carduser = BusinessDataServiceHelper.loadSingle(carduserId, "mpdm_manuperson");
		}
		
		// This loads every sheet holding at least one selected entry, and those sheets can carry
		// unselected entries too, which is why each entry is checked again below.
		DynamicObject[] mrosws = BusinessDataServiceHelper.load("pom_mrosws", "billentry.progroup,billentry.professiona,billentry.workdesc,billentry.doctype,billentry.manualcode,billentry.manualversion,billentry.workhours,billentry.enworkhourunit,billentry.entryprintformat",
				new QFilter[] { new QFilter("billentry.id", "in", swsEntryIds) });

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		//登录人
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject obj = entity.getDataEntity();
			DynamicObjectCollection billentry = obj.getDynamicObjectCollection("billentry");
			//先清空原分录
			billentry.clear();
			//挨个遍历标准作业单
			for(DynamicObject sws : mrosws) {
				//遍历分录
				for(DynamicObject entryobj : sws.getDynamicObjectCollection("billentry")){
					// Without a map, an entry is kept when its id is in the set. With a map, it is
					// kept only when the bill's sorderno is a key and that key's list holds the
					// entry id. For example, with map {"SO1":[101]}, a bill with sorderno SO1 gets
					// entry 101 and a bill with SO2 gets no rows.
					Boolean flag = null == swsEntryMap ? swsEntryIds.contains(entryobj.getPkValue())
							: swsEntryMap.containsKey(obj.getString("sorderno")) && swsEntryMap.get(obj.getString("sorderno")).contains(entryobj.getPkValue());
					//仅生成本次下推范围内的分录
					if(flag) {
						// The sequence number is the collection size after addNew, so generated
						// rows are numbered 1, 2, 3 in the order they are created.
						DynamicObject entry = billentry.addNew();
						//分录顺序号
						entry.set("seq", billentry.size());
						//生成的制令，全部赋值初始状态
						entry.set("entrystatus", "A");
						entry.set("entrycreator", userObj);
						entry.set("progroup", entryobj.get("progroup"));
						entry.set("professiona", entryobj.get("professiona"));
						entry.set("workdesc", entryobj.get("workdesc"));
						DynamicObject doctype = entryobj.getDynamicObject("doctype");
						// The document type is copied only when it matches the bill; otherwise the
						// row's doctype is left unset.
						if(null != doctype && valDocType(obj,doctype.getLong("id"))) {
							entry.set("doctype", doctype);
						}
						
						String manualcode = entryobj.getString("manualcode");
							//手册类型
							entry.set("manualcode", manualcode);
							//手册版本
							entry.set("manualversion", entryobj.get("manualversion"));
						//作业工时
						entry.set("workhours", entryobj.get("workhours"));
						//工时单位
						entry.set("enworkhourunit", entryobj.get("enworkhourunit"));
						//打印格式
						entry.set("entryprintformat", entryobj.get("entryprintformat"));
						if(null != carduser) {
							entry.set("entrycarduser", carduser);
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * 校验单据类型
	 * @param obj
	 * @param pk
	 * @return
	 */
	private Boolean valDocType(DynamicObject obj,Long pk) {
		//获取单据类型界面的项目、设备、客户
		DynamicObject project = obj.getDynamicObject("project");
		// The result is TRUE only when pk is among the document type ids that DocTypeParamHelper
		// matches for the bill's project, materielmtc and customer.
		DynamicObject customer = obj.getDynamicObject("customer");
		DynamicObject materielmtc = obj.getDynamicObject("materielmtc");
		List<Long> docTypeIDList = DocTypeParamHelper.getDocTypeMatchedIDListByProject(project,materielmtc,customer);				
		//判断是否在单据类型范围内
		if(docTypeIDList.contains(pk)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
