/*
 * Hands out bill numbers from a code rule record, keeping one numbering sequence per key of
 * project number and source bill number in the rule's sequenceentry rows. Each request reloads the
 * rule and finds or creates the row for its key. It first takes numbers handed back to that row's
 * recycled list, then continues the serial after lastserial, and saves the rule with the updated
 * row. recycleCodeRuleNumbers writes numbers back into that list, so the next request for the same
 * key reuses them first.
 */
package kd.mmc.pom.business.coderule.mro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 检修工单编码规则：事务类型（mpdm_transactproduct）上配置的编码规则（bos_coderule），按项目和来源单号分别流水编号。
 * 编码规则记录：prefix 前缀、seriallength 流水号位数（默认4）；分录 sequenceentry 记录每个分组（projectkey）
 * 的最大流水号 lastserial 和可重用的回收号 recycled（逗号分隔）。
 */
public class MROOrderCodeRuleHelper {

    private static final String ENTITY_CODERULE = "bos_coderule";
    private static final String ENTRY_SEQUENCE = "sequenceentry";

    /**
     * 取事务类型上配置的编码规则，未配置时返回null
     */
    public static DynamicObject getTransactionTypeCodeMode(long transactionTypeId) {
        DynamicObject transactionType = BusinessDataServiceHelper.loadSingleFromCache(transactionTypeId, "mpdm_transactproduct");
        // Returns null both when the transaction type is not found and when it has no code rule;
        // passing that null to the number methods yields an empty list.
        return transactionType == null ? null : transactionType.getDynamicObject("coderule");
    }

    /**
     * 按编码规则为项目（及来源单号）生成count个单据编号，按顺序返回；未给编码规则时返回空列表
     */
    public static List<String> genCodeRuleNumbers(DynamicObject codeRule, DynamicObject project, String sourceBillNumber, int count) {
        return nextNumbers(codeRule, project, sourceBillNumber, count);
    }

    /**
     * 立即为项目（及来源单号）取count个单据编号（审核时编号），规则同genCodeRuleNumbers
     */
    public static List<String> genCodeRuleNumbersByImmediately(DynamicObject codeRule, DynamicObject project, String sourceBillNumber, int count) {
        // Same logic as genCodeRuleNumbers, so numbers taken either way come from, and advance,
        // the same sequence.
        return nextNumbers(codeRule, project, sourceBillNumber, count);
    }

    /**
     * 编号分组键，与生成编号时所用的一致（事务类型只用来取编码规则，不进分组键）
     */
    public static String genProjectKeys(DynamicObject transactionType, DynamicObject project, String sourceBillNumber) {
        // The transaction type does not enter the key, so callers that share a code rule share the
        // sequence for the same project and source bill number.
        return projectKey(project, sourceBillNumber);
    }

    /**
     * 把编号还给编码规则的分组，下次取号时先用（未给编码规则或编号为空时不处理）
     */
    public static void recycleCodeRuleNumbers(DynamicObject codeRule, String projectKeys, Set<String> numbers) {
        if (codeRule == null) {
            return;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(codeRule.getPkValue(), ENTITY_CODERULE);
        DynamicObject sequence = getSequence(rule, projectKeys);
        // Splitting an empty string yields one blank element, which is removed below. The TreeSet
        // drops duplicates and keeps the numbers in string order.
        Set<String> recycled = new TreeSet<>(Arrays.asList(sequence.getString("recycled").split(",")));
        for (String number : numbers) {
            if (StringUtils.isNotBlank(number)) {
                recycled.add(number);
            }
        }
        recycled.removeIf(StringUtils::isBlank);
        sequence.set("recycled", String.join(",", recycled));
        SaveServiceHelper.save(new DynamicObject[] {rule});
    }

    /**
     * 编号分组键：项目编码与来源单号
     */
    private static String projectKey(DynamicObject project, String sourceBillNumber) {
        // A missing project or source number becomes an empty part. Example: project P1 and no
        // source number give "P1|"; neither gives "|".
        String projectNumber = project == null ? "" : project.getString("number");
        return projectNumber + "|" + (sourceBillNumber == null ? "" : sourceBillNumber);
    }

    /**
     * 先用分组内回收的编号（从小到大），再往后流水，并把分组的流水状态写回编码规则
     */
    private static List<String> nextNumbers(DynamicObject codeRule, DynamicObject project, String sourceBillNumber, int count) {
        List<String> numbers = new ArrayList<>(count > 0 ? count : 0);
        // A null rule or a count of zero or less returns the empty list without loading or saving
        // the rule.
        if (codeRule == null || count <= 0) {
            return numbers;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(codeRule.getPkValue(), ENTITY_CODERULE);
        String key = projectKey(project, sourceBillNumber);
        DynamicObject sequence = getSequence(rule, key);

        List<String> recycled = new ArrayList<>(Arrays.asList(sequence.getString("recycled").split(",")));
        recycled.removeIf(StringUtils::isBlank);
        // Sorting is by string, not by number, so a recycled "X10" is used before "X9".
        recycled.sort(null);
        // Recycled numbers are used first, smallest first; any left over stay on the row for later
        // calls.
        while (numbers.size() < count && !recycled.isEmpty()) {
            numbers.add(recycled.remove(0));
        }
        int serial = sequence.getInt("lastserial");
        // Example: prefix MO, project P1, source S9, lastserial 7, length 4, count 3 and one
        // recycled X1 give X1, MOP1-S9-0008 and MOP1-S9-0009, and store lastserial 9.
        int length = rule.getInt("seriallength") > 0 ? rule.getInt("seriallength") : 4;
        String head = rule.getString("prefix");
        if (project != null) {
            head = head + project.getString("number") + "-";
        }
        if (StringUtils.isNotBlank(sourceBillNumber)) {
            head = head + sourceBillNumber + "-";
        }
        while (numbers.size() < count) {
            serial++;
            // leftPad never shortens, so a serial wider than the length (10000 with length 4)
            // keeps all its digits.
            numbers.add(head + StringUtils.leftPad(String.valueOf(serial), length, '0'));
        }
        // The new serial and the remaining recycled numbers are saved at once, so the numbers
        // count as taken whether or not the caller's bill is saved, until they are handed back
        // through recycleCodeRuleNumbers.
        sequence.set("lastserial", serial);
        sequence.set("recycled", String.join(",", recycled));
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return numbers;
    }

    /**
     * Returns the row whose projectkey equals the key, or appends a row with serial 0 and no
     * recycled numbers; a new row is persisted only when the caller saves the rule.
     */
    private static DynamicObject getSequence(DynamicObject rule, String key) {
        DynamicObjectCollection sequences = rule.getDynamicObjectCollection(ENTRY_SEQUENCE);
        for (DynamicObject sequence : sequences) {
            if (key.equals(sequence.getString("projectkey"))) {
                return sequence;
            }
        }
        DynamicObject sequence = sequences.addNew();
        sequence.set("projectkey", key);
        sequence.set("lastserial", 0);
        sequence.set("recycled", "");
        return sequence;
    }
}
