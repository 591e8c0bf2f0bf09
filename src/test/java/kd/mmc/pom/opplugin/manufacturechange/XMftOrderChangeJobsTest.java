/*
 * Drives change bills for work orders through the operation service against JSON fixtures and
 * checks what the save, submit and audit operations store. Most tests load change bill 2000 from
 * change.json; audit tests also load change-submitted.json, which holds the bill saved and
 * submitted. The helpers bill, row and logs reload stored data, so assertions read the persisted
 * results of an operation rather than in-memory objects. messages turns an OperationResult into
 * its error and validation texts in result order, so several tests compare exact message lists.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Work-order change bills: save, submit and audit of pom_xmftorder, stock-change audit, init-order check. */
class XMftOrderChangeJobsTest {

    /**
     * Id of the change bill in the fixtures; logs() filters change logs by this id as well.
     */
    private static final Long BILL = 2000L;

    @BeforeEach
    void loadDraft() throws IOException {
        load("change.json");
    }

    /** Loads a data file of src/test/resources/change-bills (change-submitted.json: the bill saved and submitted). */
    private static void load(String file) throws IOException {
        Launcher.load(new String(Files.readAllBytes(Paths.get("src/test/resources/change-bills", file)), StandardCharsets.UTF_8));
    }

    @Test
    void saveFillsTheOrderRowAndReplacesPendingLogs() {
        assertTrue(run("save", "pom_xmftorder", BILL).isSuccess());
        // The second save must still leave three logs, all pending (A), so saving again replaces
        // the earlier logs rather than adding to them.
        assertTrue(run("save", "pom_xmftorder", BILL).isSuccess());

        // After saving, the first row points at order row 1001.
        assertEquals("1001", row(bill(), 0).getString("srcbillentryid"));
        DynamicObject[] logs = logs();
        assertEquals(3, logs.length);
        for (DynamicObject log : logs) {
            assertEquals("A", log.getString("changestatus"));
        }
    }

    @Test
    void saveRefusesRowsWithoutOrderRowOrOrder() {
        DynamicObject bill = bill();
        // Three faults at once: a blank order row seq, an order number that does not exist, and a
        // cleared transaction type.
        row(bill, 0).set("srcbillentryseq", "");
        row(bill, 1).set("srcbillno", "MO-9");
        bill.set("transactiontype", null);

        OperationResult result = OperationServiceHelper.executeOperate("save", "pom_xmftorder",
            new Object[] {bill}, null);

        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("第1行分录的“变更类型”为“修改”时，生产工单行号与生产工单行内码至少需要一项不为空。"));
        assertTrue(messages(result).contains("生产工单（编号：MO-9）在系统中不存在，请检查数据。"));
        assertTrue(messages(result).contains("第1行分录数据：变更单的事务类型必须与工单的事务类型一致。"));
        // A refused save writes no change logs.
        assertEquals(0, logs().length);
    }

    @Test
    void submitFillsMasterRewritesLogsAndConfirmsAddedRows() {
        assertTrue(run("save", "pom_xmftorder", BILL).isSuccess());
        // Submit runs on the saved bill and needs its logs, which it rewrites while keeping a
        // count of three.
        assertTrue(run("submit", "pom_xmftorder", BILL).isSuccess());

        DynamicObject bill = bill();
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(7L, row(bill, 0).getDynamicObject("materielmasterid").getPkValue());
        // Rows 2 and 3 are added rows; submitting confirms them with plan status B, and row 2 also
        // gets a confirm time.
        assertEquals("B", row(bill, 1).getString("planstatus"));
        assertNotNull(row(bill, 1).getDate("plansuretime"));
        assertEquals("B", row(bill, 2).getString("planstatus"));
        assertEquals(3, logs().length);
    }

    @Test
    void submitRefusesBillsAndRowsTheOrderCannotTake() {
        DynamicObject empty = bill();
        // A bill with no change rows is refused with a single message.
        empty.getDynamicObjectCollection("treeentryentity").clear();
        assertEquals(Arrays.asList("变更单分录为空，保存失败。"), messages(OperationServiceHelper.executeOperate("submit",
            "pom_xmftorder", new Object[] {empty}, null)));

        DynamicObject order = BusinessDataServiceHelper.loadSingle(1000L, "pom_mftorder");
        // The order row's task status is set to C (finished), so the order no longer accepts a
        // change to that row.
        row(order, 0).set("taskstatus", "C");
        SaveServiceHelper.update(order);
        DynamicObject other = bill();
        // A second bill, XMO-2, gets new ids for itself and all three rows so it can be stored
        // next to bill 2000; it is saved but never audited.
        other.set("id", 2100L);
        other.set("billno", "XMO-2");
        row(other, 0).set("id", 2101L);
        row(other, 1).set("id", 2102L);
        row(other, 2).set("id", 2103L);
        // Both bills now point at order row 1001, which produces the unaudited-change-bill message
        // for row 1.
        row(other, 0).set("srcbillentryid", "1001");
        SaveServiceHelper.save(new DynamicObject[] {other});
        DynamicObject bill = bill();
        row(bill, 0).set("srcbillentryid", "1001");
        // Row 2 gets a cumulative inbound quantity of 40, above its entered quantity, which
        // triggers the third message.
        row(bill, 1).set("quainwaqty", new BigDecimal("40"));

        List<String> messages = messages(OperationServiceHelper.executeOperate("submit", "pom_xmftorder",
            new Object[] {bill}, null));

        // The three messages must arrive in this order, and the refused bill stays in status A.
        assertEquals(Arrays.asList("第[1]行分录存在未审核的变更单。",
            "生产工单变更单第1条分录对应的生产工单行，行状态须满足条件：计划状态为“计划确认”或“下达”；任务状态不为“完工”；业务状态为“正常”。",
            "生产工单变更单第2行，录入的基本数量小于累计入库基本数量，提交失败。"), messages);
        assertEquals("A", bill().getString("billstatus"));
    }

    @Test
    void auditAppliesEachChangeRowToTheWorkOrder() throws IOException {
        load("change-submitted.json");
        DynamicObject noOrder = bill();
        // An extra change row of type B with empty order ids is added; the audit must still
        // succeed with it present.
        DynamicObject blank = noOrder.getDynamicObjectCollection("treeentryentity").addNew();
        blank.set("seq", 4);
        blank.set("changetype", "B");
        blank.set("srcbillid", "");
        blank.set("srcbillentryid", "");
        SaveServiceHelper.save(new DynamicObject[] {noOrder});
        OperationResult result = run("audit", "pom_xmftorder", BILL);
        assertTrue(result.isSuccess(), result.getMessage());

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(1000L, "pom_mftorder")
            .getDynamicObjectCollection("treeentryentity");
        // The order ends with four rows: the two original rows, the added row at index 2 with seq
        // 3, and a row at index 3 whose pid is the added row's id.
        assertEquals(4, rows.size());
        // The first row's quantity becomes 120, and its unreported quantity becomes 90.
        assertEquals(0, new BigDecimal("120").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("90").compareTo(rows.get(0).getBigDecimal("unreportqty")));
        assertEquals(0, new BigDecimal("60").compareTo(rows.get(1).getBigDecimal("qty")));
        assertEquals("2026-12-12", String.format("%tF", rows.get(1).getDate("planendtime")));
        DynamicObject added = rows.get(2);
        assertEquals(3, added.getInt("seq"));
        assertEquals(9L, added.getDynamicObject("material").getPkValue());
        assertEquals("B", added.getString("planstatus"));
        assertEquals("L1", added.getString("lot"));
        assertEquals(added.getPkValue(), rows.get(3).get("pid"));

        DynamicObject addRow = row(bill(), 1);
        // The add row of the change bill is written back with the new order row's seq, id and a
        // link row pointing at it.
        assertEquals("3", addRow.getString("srcbillentryseq"));
        assertEquals(added.getPkValue().toString(), addRow.getString("srcbillentryid"));
        assertEquals(added.getPkValue(), addRow.getDynamicObjectCollection("treeentryentity_lk").get(0).get("sid"));
        for (DynamicObject log : logs()) {
            assertEquals("B", log.getString("changestatus"));
        }
        // The order's component list is updated too, with its first row's standard quantity
        // becoming 12.
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(3000L, "pom_mftstock");
        assertEquals(0, new BigDecimal("12").compareTo(
            stock.getDynamicObjectCollection("stockentry").get(0).getBigDecimal("standqty")));
        // Exactly one auditCalMaterial event is stored, and its variables list only order row
        // 1001.
        DynamicObject[] events = BusinessDataServiceHelper.load("wf_event", "eventnumber,variables",
            new QFilter[] {new QFilter("eventnumber", "=", "auditCalMaterial")});
        assertEquals(1, events.length);
        assertTrue(events[0].getString("variables").contains("\"orderentryids\":[\"1001\"]"));
    }

    @Test
    void auditRefreshesTheListsKeepingTheirRowsAndSubmitsAndAuditsThemAsTheTypeAsks() throws IOException {
        load("change-submitted.json");
        // Bill 2100 comes from change-submitted.json and changes order 1100.
        OperationResult result = run("audit", "pom_xmftorder", 2100L);
        assertTrue(result.isSuccess(), result.getMessage());

        DynamicObject stock = BusinessDataServiceHelper.loadSingle(3100L, "pom_mftstock");
        // The existing list 3100 keeps its number, its row 3101 and its row order, gains a row for
        // material 10, and ends audited (C).
        assertEquals("ST-1", stock.getString("billno"));
        assertEquals("C", stock.getString("billstatus"));
        DynamicObjectCollection rows = stock.getDynamicObjectCollection("stockentry");
        assertEquals(2, rows.size());
        assertEquals(3101L, rows.get(0).getPkValue());
        assertEquals(0, new BigDecimal("12").compareTo(rows.get(0).getBigDecimal("standqty")));
        assertEquals("C", rows.get(0).getString("isbackflush"));
        assertEquals("B", rows.get(0).getString("issuemode"));
        assertEquals(10L, rows.get(1).getDynamicObject("materialid").getPkValue());
        assertEquals(0, new BigDecimal("30").compareTo(rows.get(1).getBigDecimal("standqty")));
        // A second component list for order 1100, numbered MO-2-2, is created and audited.
        DynamicObject added = BusinessDataServiceHelper.loadSingle("pom_mftstock", "billno,billstatus",
            new QFilter[] {new QFilter("orderid", "=", "1100"), new QFilter("id", "!=", 3100L)});
        assertEquals("MO-2-2", added.getString("billno"));
        assertEquals("C", added.getString("billstatus"));
    }

    @Test
    void auditStopsWhenTheProcessPlanCheckFails() throws IOException {
        load("change-submitted.json");
        // A process plan MO-1-1 in status B is stored for order 1000, and the audit must refuse
        // because of it.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        plan.set("billno", "MO-1-1");
        plan.set("billstatus", "B");
        plan.set("manufactureorderid", "1000");
        SaveServiceHelper.save(new DynamicObject[] {plan});

        OperationResult result = run("audit", "pom_xmftorder", BILL);

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("工序计划校验失败：\n工序计划MO-1-1已提交"), result.getMessage());
        // The failed audit leaves the order at two rows with quantity 100, and the change bill
        // stays in status B.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(1000L, "pom_mftorder");
        assertEquals(2, order.getDynamicObjectCollection("treeentryentity").size());
        assertEquals(0, new BigDecimal("100").compareTo(row(order, 0).getBigDecimal("qty")));
        assertEquals("B", bill().getString("billstatus"));
    }

    @Test
    void stockChangeAuditAppliesTheRowsToTheComponentList() {
        // Auditing stock change bill 4000 changes list 3000's first row quantity to 12, turns on
        // its minimum-batch flag, and adds a row for material 9.
        assertTrue(run("audit", "pom_xmftstock", 4000L).isSuccess());

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(3000L, "pom_mftstock")
            .getDynamicObjectCollection("stockentry");
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("12").compareTo(rows.get(0).getBigDecimal("standqty")));
        assertTrue(rows.get(0).getBoolean("considerminbatch"));
        assertEquals(9L, rows.get(1).getDynamicObject("materialid").getPkValue());
    }

    @Test
    void initialisationOrderOfACostInitialisedOrgIsRefused() {
        DynamicObject init = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        // The init order and the plain order share org 100; only the init order is refused, and
        // only the plain order's id appears among the successful ids.
        init.set("billno", "MO-INIT");
        init.set("isinitbill", true);
        init.set("org", BusinessDataServiceHelper.loadSingle(100L, "bos_org"));
        DynamicObject plain = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        plain.set("billno", "MO-2");
        plain.set("org", init.get("org"));

        OperationResult result = OperationServiceHelper.executeOperate("save", "pom_mftorder",
            new Object[] {init, plain}, null);

        assertEquals(Arrays.asList("核算组织已完成成本初始化，不可录入初始化工单。"), messages(result));
        assertEquals(Arrays.asList(plain.getPkValue()), result.getSuccessPkIds());
    }

    private static OperationResult run(String op, String entity, Long id) {
        // The id is passed as the only element of the data array, with no operate option.
        return OperationServiceHelper.executeOperate(op, entity, new Object[] {id}, null);
    }

    private static DynamicObject bill() {
        return BusinessDataServiceHelper.loadSingle(BILL, "pom_xmftorder");
    }

    private static DynamicObject row(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection("treeentryentity").get(index);
    }

    private static DynamicObject[] logs() {
        return BusinessDataServiceHelper.load("pom_xmftorderlog", "changestatus",
            new QFilter[] {new QFilter("xbillid", "=", BILL)});
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // Collects both error and validation infos, keeping their order in the result.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
