/*
 * Runs work-order and component-list operations through the operation service against the fixture
 * mft.json and checks stored states and messages. Each test reloads the fixture first; run passes
 * ids or bill objects with an optional operate option, row reloads a stored entry row, and
 * cacheIds lists the child-order cache rows left in storage. Several tests run one operation over
 * many bills and check that only the bills with faults are refused, while the rest still change
 * status.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Work orders (save, delete, generate child order, submit) and their component lists (submit, audit, unaudit). */
class MftOrderStockJobsTest {

    /**
     * Entity names of the work order and its component list.
     */
    private static final String ORDER = "pom_mftorder";
    private static final String STOCK = "pom_mftstock";

    @BeforeEach
    void load() throws Exception {
        Launcher.load(new String(Files.readAllBytes(Paths.get("src/test/resources/work-orders/mft.json")), StandardCharsets.UTF_8));
    }

    /**
     * The varargs may mix ids and bill objects; a null option means no operate variables.
     */
    private static OperationResult run(String op, String entity, OperateOption option, Object... pksOrBills) {
        return OperationServiceHelper.executeOperate(op, entity, pksOrBills, option);
    }

    private static DynamicObject row(String entity, long id, int index, String entry) {
        // Loads the bill again on each call, so it reads what the last operation stored.
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection(entry).get(index);
    }

    /**
     * Returns the ids of every child-order cache row; no filter is applied.
     */
    private static List<Long> cacheIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject c : QueryServiceHelper.query("pom_childordercache", "id", new QFilter[0])) {
            ids.add(c.getLong("id"));
        }
        return ids;
    }

    private static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(i -> list.add(i.getMessage()));
        return list;
    }

    @Test
    void orderSaveStoresUnreportedQtyClearsCacheOfRemovedRowsAndFillsFromVersion() {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(1001L, ORDER);
        // Removes the second order row, which the comment below calls row 12.
        order.getDynamicObjectCollection("treeentryentity").remove(1);
        assertTrue(run("save", ORDER, null, order).isSuccess());

        DynamicObject first = row(ORDER, 1001L, 0, "treeentryentity");
        // The kept first row gets unreported quantity 50; the row now at index 1 gets zero; work
        // center 41 and scheduler 81 are filled in.
        assertEquals(0, new BigDecimal(50).compareTo(first.getBigDecimal("unreportqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row(ORDER, 1001L, 1, "treeentryentity").getBigDecimal("unreportqty")));
        assertEquals(41L, first.getDynamicObject("workcenter").getPkValue());
        assertEquals(81L, first.getDynamicObject("scheduler").getPkValue());
        // the removed row 12 loses its cache under pom_mftorder and om_mftorder; kept rows keep theirs
        assertEquals(Arrays.asList(3L, 4L), cacheIds());
    }

    @Test
    void orderDeleteClearsCacheOfItsRows() {
        assertTrue(run("delete", ORDER, null, 1001L).isSuccess());
        // Deleting order 1001 leaves only cache row 4.
        assertEquals(Arrays.asList(4L), cacheIds());
    }

    @Test
    void genChildOrderPassesTheSelectedMainRowOnly() {
        OperateOption option = OperateOption.create();
        // billSelectRowList holds the chosen row ids as a JSON array text; after the operation
        // passId holds the rows that passed, so "[11]" passes as "[11]".
        option.setVariableValue("billSelectRowList", "[11]");
        assertTrue(run("genchildorder", ORDER, option, 1001L).isSuccess());
        assertEquals("[11]", option.getVariableValue("passId"));

        option.setVariableValue("billSelectRowList", "[12]");
        // The same option object is reused; row 12 is a co-product row, so it is refused and
        // passId becomes "[]".
        OperationResult coProduct = run("genchildorder", ORDER, option, 1001L);
        assertEquals(Arrays.asList("不支持生产工单联副产品生成下级工单。"), messages(coProduct));
        assertEquals("[]", option.getVariableValue("passId"));

        // Two rows, one of them closed, give two messages: the closed-row error and the batch
        // error.
        option.setVariableValue("billSelectRowList", "[11,13]");
        assertEquals(Arrays.asList("分录第3行已关闭，不允许生成下级工单。", "不支持批量生成下级工单。"),
                messages(run("genchildorder", ORDER, option, 1001L)));
    }

    @Test
    void orderSubmitOnlyFromDraft() {
        OperationResult result = run("submit", ORDER, null, 1001L, 1002L);
        // Order 1001 is not in draft and is refused, staying in C, while 1002 still moves to
        // submitted (B).
        assertEquals(Arrays.asList("工单（MO-1）的单据状态不为“暂存”，不允许递交。"), messages(result));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(1001L, ORDER).getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1002L, ORDER).getString("billstatus"));
    }

    @Test
    void stockSubmitRefreshesRowsFromThePlanAndRefusesBadBills() {
        OperationResult result = run("submit", STOCK, null, 3001L, 3002L, 3003L);
        // 3002 has no upstream order and 3003 has an empty component on row 1; 3001 is submitted
        // and 3003 stays in A.
        assertEquals(Arrays.asList("上游工单不存在，提交失败。", "第1行分录的组件编码为空。"), messages(result));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(3001L, STOCK).getString("billstatus"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(3003L, STOCK).getString("billstatus"));
        // On 3001, the row with an operation number gets work center 41 and warehouse 61, and the
        // second row gets operation "10" with no warehouse.
        DynamicObject byOprNo = row(STOCK, 3001L, 0, "stockentry");
        assertEquals(41L, byOprNo.getDynamicObject("oprworkcenter").getPkValue());
        assertEquals(61L, byOprNo.getDynamicObject("warehouseid").getPkValue());
        DynamicObject firstOpr = row(STOCK, 3001L, 1, "stockentry");
        assertEquals("10", firstOpr.getString("oprno"));
        assertNull(firstOpr.getDynamicObject("warehouseid"));
    }

    @Test
    void stockListWithoutTransactionTypeIsCheckedOnSubmitAndAudited() {
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(3001L, STOCK);
        // Without a transaction type, submit still checks the issue mode, so clearing it on row 2
        // is refused.
        stock.set("transactiontypeid", null);
        stock.getDynamicObjectCollection("stockentry").get(1).set("issuemode", "");
        assertEquals(Arrays.asList("第2行分录的“领送料方式”不能为空。"), messages(run("submit", STOCK, null, stock)));

        // Bill 3004 without a transaction type still audits successfully.
        DynamicObject submitted = BusinessDataServiceHelper.loadSingle(3004L, STOCK);
        submitted.set("transactiontypeid", null);
        assertTrue(run("audit", STOCK, null, submitted).isSuccess());
    }

    @Test
    void stockAuditChecksTheOrderAndTakesOperationDataFromThePlan() {
        OperationResult result = run("audit", STOCK, null, 3004L, 3005L);
        // 3005's order is not audited or is closed, so only 3004 audits (C) while 3005 stays in B.
        assertEquals(Arrays.asList("上游工单（MO-1）的单据状态不为“已审核”或业务状态为“关闭”，审核失败。"), messages(result));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(3004L, STOCK).getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(3005L, STOCK).getString("billstatus"));
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(3004L, STOCK).getDynamicObjectCollection("stockentry");
        // The audit fills operation data on 3004's rows: work center 41 and machining type A on
        // row 1, operation "10" and work center 42 on row 2.
        assertEquals(41L, rows.get(0).getDynamicObject("oprworkcenter").getPkValue());
        assertEquals("A", rows.get(0).getString("machiningtype"));
        assertEquals("10", rows.get(1).getString("oprno"));
        assertEquals(42L, rows.get(1).getDynamicObject("oprworkcenter").getPkValue());
    }

    @Test
    void stockUnauditRefusedWhileTheOrderRowIsNotNormal() {
        OperationResult result = run("unaudit", STOCK, null, 3006L, 3007L, 3008L);
        // Two of the three lists are refused with the same message; 3006 unaudits to A, while 3007
        // and 3008 stay audited (C).
        String notNormal = "工单（编号：MO-1；行号：2）的业务状态不为“正常”，不允许反审核。";
        assertEquals(Arrays.asList(notNormal, notNormal), messages(result));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(3006L, STOCK).getString("billstatus"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(3007L, STOCK).getString("billstatus"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(3008L, STOCK).getString("billstatus"));
    }

    @Test
    void stockUnauditOfAnOutsourcedListWithoutOrderRowIsNotRefused() {
        OperateOption option = OperateOption.create();
        // The manuorder option names the purchase-order entity, and the list has no order row, so
        // unaudit is not refused.
        option.setVariableValue("manuorder", "pm_om_purorderbill");
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(3008L, STOCK);
        stock.set("orderentryid", null);
        assertTrue(run("unaudit", STOCK, option, stock).isSuccess());
    }
}
