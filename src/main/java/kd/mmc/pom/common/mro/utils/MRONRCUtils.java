/*
 * Each helper runs one independent lookup for non-routine cards and supplementary work orders: app
 * parameters of the pom application, the default production transaction type, manufacturing
 * persons by user, an order's project, a grouping key and a preset process group. The helpers
 * share no state and need no call order. The two user lookups take a list of user ids and return
 * maps keyed by user id.
 */
package kd.mmc.pom.common.mro.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 非例行工卡/补充工作单公共方法：资质卡参数、制造人员、项目与编码分组键
 */
public class MRONRCUtils {

    /**
     * App number under which both parameters below are read.
     */
    private static final String APP_ID = "pom";

    /** 应用参数：组织是否启用资质卡管理 */
    private static final String PARAM_SYSISAUTH = "sysisauth";

    /** 应用参数：修改非例行工卡来源工单时是否自动修正关联 */
    private static final String PARAM_NRCISMODIFYSRCORDER = "nrcismodifysrcorder";

    /**
     * 组织是否启用资质卡管理（应用参数，按组织），无组织或未设置时为false
     */
    public static Boolean getSysIsAuth(DynamicObject org) {
        if (org == null) {
            return Boolean.FALSE;
        }
        // The org's pk is cast to Long, so the org must carry a Long id. The result is true only
        // when the value's text parses as "true", case ignored, so any other value gives false.
        Object value = SystemParamServiceHelper.getAppParameter(APP_ID, (Long) org.getPkValue(), PARAM_SYSISAUTH);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 应用参数“修改非例行工卡来源工单时自动修正关联的检修工单”（不分组织），未设置时为false
     */
    public static boolean readNRCIsModifySrcOrderParam() {
        // Read with a null org, so one value applies to all orgs. The same true/false rule as
        // getSysIsAuth applies.
        Object value = SystemParamServiceHelper.getAppParameter(APP_ID, null, PARAM_NRCISMODIFYSRCORDER);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 组织可用的、指定业务类型（biztype）的默认生产事务类型（mpdm_transactproduct.isdefault），没有时为null
     */
    public static DynamicObject getDefaultTrans(Long orgId, Long bizTypeId) {
        // Starts from the org's base-data filter, so only transaction types usable by that org are
        // found. It then keeps those of the business type that are marked default.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgId);
        filter.and(new QFilter("biztype", "=", bizTypeId));
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject[] transactionTypes = BusinessDataServiceHelper.load("mpdm_transactproduct",
                "id,number,name,biztype,isdefault", filter.toArray());
        // No sort order is requested, so when several defaults match, which one comes first is not
        // fixed here.
        return transactionTypes.length > 0 ? transactionTypes[0] : null;
    }

    /**
     * 用户对应的制造人员（mpdm_manuperson.user），key：用户id；没有制造人员的用户不在结果中
     */
    public static Map<Long, DynamicObject> getManuPersonByUserId(List<Long> userIds) {
        Map<Long, DynamicObject> userIdAndManuPersMap = new HashMap<>(16);
        if (userIds == null || userIds.isEmpty()) {
            return userIdAndManuPersMap;
        }
        // Only the user field is selected, so the returned persons carry just that field besides
        // their id.
        QFilter filter = new QFilter("user", "in", userIds);
        DynamicObject[] manuPersons = BusinessDataServiceHelper.load("mpdm_manuperson", "user", filter.toArray());
        for (DynamicObject manuPerson : manuPersons) {
            DynamicObject user = manuPerson.getDynamicObject("user");
            // When several persons point to the same user, the first one loaded is kept.
            if (user != null && !userIdAndManuPersMap.containsKey((Long) user.getPkValue())) {
                userIdAndManuPersMap.put((Long) user.getPkValue(), manuPerson);
            }
        }
        return userIdAndManuPersMap;
    }

    /**
     * 用户是否有补充工作单/非例行工卡的出卡授权（其制造人员的isswsnrcseal），每个用户id都有结果
     */
    public static Map<Long, Boolean> getUserIsSwsAndNrcSeal(List<Long> userIds) {
        Map<Long, Boolean> userIsSeal = new HashMap<>(16);
        if (userIds == null) {
            return userIsSeal;
        }
        // Every requested user starts as false, so a user with no person, or whose persons all
        // lack the flag, still appears with false.
        for (Long userId : userIds) {
            userIsSeal.put(userId, Boolean.FALSE);
        }
        QFilter filter = new QFilter("user", "in", userIds);
        DynamicObject[] manuPersons = BusinessDataServiceHelper.load("mpdm_manuperson", "user,isswsnrcseal",
                filter.toArray());
        for (DynamicObject manuPerson : manuPersons) {
            DynamicObject user = manuPerson.getDynamicObject("user");
            // A user with several persons becomes true as soon as any one of them has isswsnrcseal
            // set.
            if (user != null && manuPerson.getBoolean("isswsnrcseal")) {
                userIsSeal.put((Long) user.getPkValue(), Boolean.TRUE);
            }
        }
        return userIsSeal;
    }

    /**
     * 工单的检修项目：第一条有项目的分录的项目，没有时为null
     */
    public static DynamicObject getProject(DynamicObject order) {
        // Entries are scanned in collection order, so the first non-null project wins and later
        // projects are ignored.
        DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : entries) {
            DynamicObject project = entry.getDynamicObject("project");
            if (project != null) {
                return project;
            }
        }
        return null;
    }

    /**
     * 项目与编码规则组成的分组键，任一为空时取空串
     */
    public static String getKeyString(DynamicObject project, DynamicObject codeRule) {
        // The two ids are joined with '-', so project 100 and code rule 200 give "100-200", a
        // missing project gives "-200", and both missing give "-".
        String projectId = project == null ? "" : String.valueOf(project.getPkValue());
        String codeRuleId = codeRule == null ? "" : String.valueOf(codeRule.getPkValue());
        return projectId + "-" + codeRuleId;
    }

    /**
     * 系统预置工序组（mpdm_processgroup.issyspreset）：优先取创建组织为工艺计划组织的，没有时取任一预置工序组，都没有时为null
     */
    public static DynamicObject getSysProgroup(DynamicObject manftech) {
        // All system-preset groups are loaded without an org condition, then matched to the org in
        // memory.
        DynamicObject[] groups = BusinessDataServiceHelper.load("mpdm_processgroup", "id,number,createorg",
                new QFilter[] {new QFilter("issyspreset", "=", Boolean.TRUE)});
        DynamicObject org = manftech.getDynamicObject("org");
        for (DynamicObject group : groups) {
            DynamicObject createOrg = group.getDynamicObject("createorg");
            // A group matches when its creating org has the same pk as the routing's org. With no
            // org on manftech nothing matches, and the fallback below applies.
            if (org != null && createOrg != null && createOrg.getPkValue().equals(org.getPkValue())) {
                return group;
            }
        }
        // Fallback is the first preset group loaded, in no requested order, or null when none
        // exist.
        return groups.length > 0 ? groups[0] : null;
    }
}
