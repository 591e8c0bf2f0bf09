/*
 * Decides from document type parameters which document types and chapter codes apply to a given
 * project, maintenance airframe and customer. getMatchedParams keeps the parameters whose project,
 * airframe and customer are each either empty or equal to the given value by primary key, and both
 * public methods start from that list. validFileCode also narrows the list by chapter type and
 * accepts the chapter code when any remaining parameter lists it.
 */
package kd.mmc.pom.business.mroorder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bd.mpdm.common.wordcard.consts.FileCodeEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数（mpdm_doctypeparam）：按项目、维修机身、客户匹配（参数上为空表示不限），
 * filecodes 为允许的章节号（逗号分隔，"21" 同时允许 "21-xx"）。
 */
public class DocTypeParamHelper {

    private static final String ENTITY_DOCTYPEPARAM = "mpdm_doctypeparam";

    /**
     * 校验章节号是否在匹配的单据类型参数允许范围内；没有匹配的参数或章节号为空时不限制
     */
    public static FileCodeEntity validFileCode(String ata, DynamicObject project, DynamicObject materielmtc,
            DynamicObject atatype, DynamicObject customer, String entityNumber) {
        // A blank chapter code is accepted without loading any parameter.
        if (StringUtils.isBlank(ata)) {
            return new FileCodeEntity(true, "");
        }
        boolean matched = false;
        for (DynamicObject param : getMatchedParams(project, materielmtc, customer)) {
            if (!sameOrEmpty(param.getDynamicObject("atatype"), atatype)) {
                continue;
            }
            // Records that at least one parameter applies; if none does, the code is accepted
            // below, so a restriction comes only from parameters that exist.
            matched = true;
            for (String code : param.getString("filecodes").split(",")) {
                code = code.trim();
                // Example: with filecodes "21, 32", the codes "21" and "21-10" pass, while "210"
                // does not, because a prefix match needs the dash.
                if (!code.isEmpty() && (ata.equals(code) || ata.startsWith(code + "-"))) {
                    return new FileCodeEntity(true, "");
                }
            }
        }
        if (!matched) {
            return new FileCodeEntity(true, "");
        }
        return new FileCodeEntity(false, String.format(ResManager.loadKDString("%1$s不在单据类型参数允许的章节范围内。",
                "DocTypeParamHelper_0", "mmc-pom-opplugin", new Object[0]), ata));
    }

    /**
     * 与项目、维修机身、客户匹配的单据类型参数所允许的单据类型id
     */
    public static List<Long> getDocTypeMatchedIDListByProject(DynamicObject project, DynamicObject materielmtc, DynamicObject customer) {
        List<Long> docTypeIds = new ArrayList<>(16);
        for (DynamicObject param : getMatchedParams(project, materielmtc, customer)) {
            DynamicObject doctype = param.getDynamicObject("doctype");
            // Duplicates are skipped, so each document type id appears once, in the order the
            // parameters were loaded.
            if (doctype != null && !docTypeIds.contains(doctype.getLong("id"))) {
                docTypeIds.add(doctype.getLong("id"));
            }
        }
        return docTypeIds;
    }

    /**
     * 与项目、维修机身、客户匹配的单据类型参数
     */
    private static List<DynamicObject> getMatchedParams(DynamicObject project, DynamicObject materielmtc, DynamicObject customer) {
        // Every parameter is loaded with no filter and matched in memory, so the cost grows with
        // the size of the parameter table.
        DynamicObject[] params = BusinessDataServiceHelper.load(ENTITY_DOCTYPEPARAM,
                "id,doctype,project,materielmtc,customer,atatype,filecodes", new QFilter[0]);
        List<DynamicObject> matched = new ArrayList<>(params.length);
        for (DynamicObject param : params) {
            if (sameOrEmpty(param.getDynamicObject("project"), project)
                    && sameOrEmpty(param.getDynamicObject("materielmtc"), materielmtc)
                    && sameOrEmpty(param.getDynamicObject("customer"), customer)) {
                matched.add(param);
            }
        }
        return matched;
    }

    /**
     * An empty parameter value matches anything. A filled one needs a non-null input with an equal
     * primary key, so a null input matches only parameters left empty.
     */
    private static boolean sameOrEmpty(DynamicObject paramValue, DynamicObject value) {
        return paramValue == null || (value != null && paramValue.getPkValue().equals(value.getPkValue()));
    }
}
