/*
 * Runs the restructure bill's operations (audit, ret, scrap, save, submit) and the WIP bill's save
 * through OperationServiceHelper, on data reloaded from the restructure fixture before every test.
 * Bills created by audit are found with BFTrackerServiceHelper.findTargetBills from the
 * restructure bill. Pushed return and scrap documents and WIP logs are found by filters on their
 * own entities. Refusals are checked against exact message text, and several tests also check that
 * a refused or failed operation leaves the data unchanged.
 */
package kd.mmc.pom.opplugin.orderrestructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Restructure (audit), return, scrap, the restructure bill's save/submit checks and the WIP bill log. */
class OrderRestructureJobsTest {

    /**
     * Entity key of the restructure bill used by every operation here.
     */
    private static final String BILL = "pom_restructurbill";

    /**
     * Runs before each test, so tests that delete orders or edit bills do not affect the others.
     */
    @BeforeEach
    void load() throws Exception {
        Launcher.load(new String(Files.readAllBytes(Paths.get("src/test/resources/restructure/data.json")), StandardCharsets.UTF_8));
    }

    /**
     * Elements may be pks or DynamicObject bills. The save and submit tests pass edited bills that
     * were never saved.
     */
    private static OperationResult run(String op, String entity, Object... pksOrBills) {
        return OperationServiceHelper.executeOperate(op, entity, pksOrBills, null);
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Loads only the id field, so callers use it to count matches or to get ids to reload.
     */
    private static DynamicObject[] loadAll(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter});
    }

    /** Entry id to its quantity, for the rows of the return/scrap documents. */
    private static Map<Long, String> pushedQty(String type) {
        // Keys are srcbillentryid, the component-list row each line came from. Values are plain
        // strings with trailing zeros stripped, so 10.000 becomes 10, and a later line for the
        // same row overwrites an earlier one.
        Map<Long, String> qty = new HashMap<>();
        for (DynamicObject doc : loadAll("pom_stockreturnorder", new QFilter("returntype", "=", type))) {
            for (DynamicObject row : doc.getDynamicObjectCollection("billentry")) {
                qty.put(row.getLong("srcbillentryid"), row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
            }
        }
        return qty;
    }

    @Test
    void auditCarriesOutTheRestructure() {
        // Bill 500 covers type B and bill 600 covers type A, and both are audited in one call.
        OperationResult result = run("audit", BILL, 500L, 600L);
        assertTrue(result.isSuccess(), result.getMessage());

        DynamicObject bill = load(500L, BILL);
        assertTrue(bill.getBoolean("isrestructured"));
        // Target bills are grouped by entity key, and each group is read with iterator().next(),
        // taking a single id.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(BILL, new Long[] {500L});
        DynamicObject order = load(targets.get("pom_mftorder").iterator().next(), "pom_mftorder");
        DynamicObject orderEntry = order.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(orderEntry.getPkValue(), bill.getDynamicObject("paorderentryid").getPkValue());
        assertEquals(24L, orderEntry.getDynamicObject("material").getPkValue());
        assertEquals(0, new BigDecimal(4).compareTo(orderEntry.getBigDecimal("qty")));
        // type B: an audited change bill for the original order row, and the original order reduced
        DynamicObject xBill = load(bill.getLong("pbxorderid"), "pom_xmftorder");
        assertEquals("C", xBill.getString("billstatus"));
        assertEquals("301", xBill.getDynamicObjectCollection("treeentryentity").get(0).getString("srcbillentryid"));
        assertEquals(0, new BigDecimal(6).compareTo(load(300L, "pom_mftorder")
                .getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty")));
        // return and scrap lines point at the original order's component rows; the issue line joins the new list
        assertEquals(401L, bill.getDynamicObjectCollection("retstockentry").get(0).getLong("retstockentryid"));
        assertEquals(403L, bill.getDynamicObjectCollection("scrapstockentry").get(0).getLong("scrapstockentryid"));
        DynamicObject stock = load(targets.get("pom_mftstock").iterator().next(), "pom_mftstock");
        DynamicObject stockRow = stock.getDynamicObjectCollection("stockentry").get(0);
        assertEquals(bill.getDynamicObjectCollection("mrqstockentry").get(0).getLong("mrqbomentryid"), stockRow.getLong("id"));
        assertEquals(22L, stockRow.getDynamicObject("materialid").getPkValue());
        DynamicObjectCollection oprs = load(targets.get("sfc_manftech").iterator().next(), "sfc_manftech")
                .getDynamicObjectCollection("oprentryentity");
        // The new process plan must hold two operations, the second numbered 0020.
        assertEquals(2, oprs.size());
        assertEquals("0020", oprs.get(1).getString("oprno"));

        // type A: the return line becomes a row of the new order's list, with its planned qty in process
        DynamicObject invBill = load(600L, BILL);
        DynamicObject invStock = load(BFTrackerServiceHelper.findTargetBills(BILL, new Long[] {600L})
                .get("pom_mftstock").iterator().next(), "pom_mftstock");
        DynamicObject invRow = invStock.getDynamicObjectCollection("stockentry").get(0);
        assertEquals(invBill.getDynamicObjectCollection("retstockentry").get(0).getLong("retstockentryid"), invRow.getLong("id"));
        // The planned qty 2 on bill 600's return line becomes wipqty on the new list row, whose id
        // equals that line's retstockentryid.
        assertEquals(0, new BigDecimal(2).compareTo(invRow.getBigDecimal("wipqty")));
    }

    @Test
    void auditRefusedOrUndone() {
        DynamicObject xOld = load(700L, "pom_xmftorder");
        // Pointing unaudited change bill 700 at original order row 301 makes audit of bill 500
        // refuse with the XO-OLD message.
        xOld.getDynamicObjectCollection("treeentryentity").get(0).set("srcbillentryid", "301");
        SaveServiceHelper.save(new DynamicObject[] {xOld});
        OperationResult refused = run("audit", BILL, 500L);
        assertFalse(refused.isSuccess());
        assertEquals("生产工单（MO-1）存在未审核的生产工单变更单（XO-OLD）。", refused.getMessage());

        // the original order is gone: the change bill cannot be made, nothing is kept
        xOld.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {xOld});
        // With 700 marked audited, deleting order 300 makes the audit fail. The bill stays in
        // status B, only one change bill remains and no order exists.
        DeleteServiceHelper.delete("pom_mftorder", new QFilter[] {new QFilter("id", "=", 300L)});
        OperationResult failed = run("audit", BILL, 500L);
        assertFalse(failed.isSuccess());
        assertEquals("改制申请单（RB-1）的生产工单（MO-1）不存在。", failed.getMessage());
        assertEquals("B", load(500L, BILL).getString("billstatus"));
        assertEquals(1, loadAll("pom_xmftorder", new QFilter("id", "!=", 0L)).length);
        assertEquals(0, loadAll("pom_mftorder", new QFilter("id", "!=", 0L)).length);
    }

    @Test
    void returnSpreadsPlannedQtyOverWipAndPushesReturnDocument() {
        OperationResult result = run("ret", BILL, 500L);
        assertTrue(result.isSuccess(), result.getMessage());
        assertTrue(load(500L, BILL).getBoolean("isreturned"));
        Map<Long, String> expected = new HashMap<>();
        // Return must push 10 onto component row 401 and 2 onto row 402.
        expected.put(401L, "10");
        expected.put(402L, "2");
        assertEquals(expected, pushedQty("return"));
    }

    @Test
    void scrapPushesScrapDocument() {
        OperationResult result = run("scrap", BILL, 500L);
        assertTrue(result.isSuccess(), result.getMessage());
        assertTrue(load(500L, BILL).getBoolean("isscrapped"));
        // Scrap must push 3 onto row 403.
        assertEquals("3", pushedQty("scrap").get(403L));
    }

    @Test
    void linesFindingTheirRowUsedUpSpillOverAndEqualTakesAllCount() {
        Map<Long, String> expected = new HashMap<>();
        expected.put(401L, "10");
        expected.put(402L, "3");
        // Field keys are built from the job prefix, so ret plus stockentryid gives
        // retstockentryid. Each job gets three lines of 5, 5 and 3, all naming row 401. The
        // expected result is 10 on 401 and 3 on 402: the first two lines fill row 401 and the
        // third moves to 402.
        for (String[] job : new String[][] {{"ret", "return"}, {"scrap", "scrap"}}) {
            DynamicObject bill = load(500L, BILL);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(job[0] + "stockentry");
            // The entry is cleared first so the seq values come out as 1, 2 and 3 from rows.size()
            // after each addNew.
            rows.clear();
            for (int qty : new int[] {5, 5, 3}) {
                DynamicObject row = rows.addNew();
                row.set("seq", rows.size());
                row.set(job[0] + "mftmaterial", load(21L, "bd_materialmftinfo"));
                row.set(job[0] + "material", load(11L, "bd_material"));
                row.set(job[0] + "oprparent", "1");
                row.set(job[0] + "oprno", "0010");
                row.set(job[0] + "stockentryid", 401L);
                row.set(job[0] + "planreturnbaseqty", qty);
            }
            SaveServiceHelper.save(new DynamicObject[] {bill});
            OperationResult result = run(job[0], BILL, 500L);
            assertTrue(result.isSuccess(), result.getMessage());
            assertEquals(expected, pushedQty(job[1]), job[0]);
        }
    }

    @Test
    void returnAndScrapRefused() {
        // Bill 600 has nothing that qualifies for ret, so the no-data message is the whole result.
        assertEquals("无符合下推条件的数据。", run("ret", BILL, 600L).getMessage());

        DynamicObject bill = load(500L, BILL);
        // 16 exceeds the 15 in process on the return row, and 9 exceeds the 8 on the scrap row.
        // Both jobs fail with these totals quoted in the message.
        bill.getDynamicObjectCollection("retstockentry").get(0).set("retplanreturnbaseqty", 16);
        bill.getDynamicObjectCollection("scrapstockentry").get(0).set("scrapplanreturnbaseqty", 9);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        assertEquals("组件退料明细第1行物料编码（Bolt）、序列号（1）、工序号（0010）合计计划退料基本数量（16）超过组件清单在制数量（15），退料失败。",
                run("ret", BILL, 500L).getMessage());
        assertEquals("组件报废明细第1行物料编码（Nut）、序列号（1）、工序号（0020）合计计划退料基本数量（9）超过组件清单在制数量（8），报废失败。",
                run("scrap", BILL, 500L).getMessage());

        DynamicObject stock = load(400L, "pom_mftstock");
        // Setting list 400 back to status B makes ret fail as unaudited. startsWith allows further
        // text after that message, and no return document may be created.
        stock.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {stock});
        assertTrue(run("ret", BILL, 500L).getMessage().startsWith("对应的组件清单（CL-1）未审核，操作失败。"));
        assertEquals(0, loadAll("pom_stockreturnorder", new QFilter("id", "!=", 0L)).length);
    }

    @Test
    void saveChecksTheBill() {
        DynamicObject bill = load(500L, BILL);
        // With id 0 and the edited fields, one save is expected to report all four checks at once
        // in its result message.
        bill.set("id", 0L);
        bill.set("parestructurqty", 0);
        bill.set("paauxproperty", null);
        DynamicObjectCollection rets = bill.getDynamicObjectCollection("retstockentry");
        DynamicObject copy = rets.addNew();
        // The copied line repeats row 1's material, sequence, operation and qty, which raises the
        // duplicate-component message.
        for (String key : new String[] {"retmftmaterial", "retmaterial", "retoprparent", "retoprno", "retplanreturnbaseqty"}) {
            copy.set(key, rets.get(0).get(key));
        }
        copy.set("seq", 2);
        String messages = run("save", BILL, bill).getMessage();
        assertTrue(messages.contains("改制数量须大于0。"), messages);
        assertTrue(messages.contains("生产工单（MO-1）存在未改制完成的改制申请单（RB-1）。"), messages);
        assertTrue(messages.contains("改制后辅助属性（Color）必录，请录入辅助属性。"), messages);
        assertTrue(messages.contains("组件退料明细在同一个序列（1）、工序号（0010）、组件配置号（）存在相同的组件（Bolt）。"), messages);

        DynamicObject noOrder = load(500L, BILL);
        // Clearing pborderentryid alone makes save refuse with the order-required message for
        // in-production restructure.
        noOrder.set("pborderentryid", null);
        assertEquals("改制类型为在产改制时，生产工单不允许为空。", run("save", BILL, noOrder).getMessage());
    }

    @Test
    void slipsMended() {
        DynamicObject bill = load(500L, BILL);
        // Setting received qty to 11 leaves it below the row's planned return qty, which save
        // refuses.
        bill.getDynamicObjectCollection("retstockentry").get(0).set("retreceivedbaseqty", 11);
        assertEquals("组件退料明细第1行计划退料基本数量不允许大于已领基本数量。", run("save", BILL, bill).getMessage());

        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("bd_processroute");
        route.getDynamicObjectCollection("processentry").addNew().set("parent", "1");
        route.getDynamicObjectCollection("processentry").get(0).set("operationno", "0020");
        SaveServiceHelper.save(new DynamicObject[] {route});
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("mpdm_transactproduct");
        type.set("isprocedure", true);
        SaveServiceHelper.save(new DynamicObject[] {type});
        DynamicObject submitted = load(500L, BILL);
        submitted.set("paprocessroute", route);
        submitted.set("patransactiontype", type);
        submitted.getDynamicObjectCollection("retstockentry").get(0).set("retoprno", "0020");
        assertEquals("组件领料明细中第1行组件的所属工序序列和工序号不存在于改制后工艺中，提交失败。",
                run("submit", BILL, submitted).getMessage());
    }

    @Test
    void wipBillSaveLogsChangedRows() {
        // A save with no change writes no log. After wipqty goes from 10 to 8, exactly one log
        // with one row must appear, showing 10->8 ↓, useqty 5 and source seq 1.
        DynamicObject wip = load(800L, "pom_prodwipbill");
        assertTrue(run("save", "pom_prodwipbill", wip).isSuccess());
        assertEquals(0, loadAll("pom_prodwipbill_log", new QFilter("srcbillid", "=", 800L)).length);

        wip.getDynamicObjectCollection("billentry").get(0).set("wipqty", 8);
        assertTrue(run("save", "pom_prodwipbill", wip).isSuccess());
        DynamicObject[] logs = loadAll("pom_prodwipbill_log", new QFilter("srcbillid", "=", 800L));
        assertEquals(1, logs.length);
        DynamicObjectCollection rows = load(logs[0].getLong("id"), "pom_prodwipbill_log").getDynamicObjectCollection("billentry");
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getInt("srcseq"));
        assertEquals("10->8 ↓", rows.get(0).getString("wipqty"));
        assertEquals("5", rows.get(0).getString("useqty"));
    }
}
