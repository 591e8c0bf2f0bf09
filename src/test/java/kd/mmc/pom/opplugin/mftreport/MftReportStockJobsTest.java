/*
 * Checks the work-order report operations (save, submit, delete, audit, unaudit), the stock-bill
 * save and the stock import against one JSON fixture. Each test runs an operation through
 * OperationServiceHelper, either by primary key or on bills edited in memory. It then reloads the
 * bills with BusinessDataServiceHelper and compares fields, success ids and the exact list of
 * error messages. The fixture is loaded again before every test, so audits, deletes and imports
 * done by one test never reach the next. The helpers run, messages, rows and assertQty keep each
 * check to one line.
 */
package kd.mmc.pom.opplugin.mftreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.store.Convert;

/** Work-order reports (save, submit, delete, audit, unaudit), stock-bill save and the stock import. */
class MftReportStockJobsTest {

    /**
     * The path is relative to the working directory. The import test also passes it to
     * Launcher.run, so the import starts from the same data.
     */
    private static final String DATA = "src/test/resources/reports/mft.json";
    private static final String REPORT = "pom_mftorderreport";
    private static final String STOCK = "pom_mftstock";
    private static final String INBILL = "im_mdc_mftmanuinbill";

    /**
     * Runs before every test, so each test starts from the untouched fixture whatever the earlier
     * tests wrote.
     */
    @BeforeEach
    void load() throws Exception {
        // The file is decoded as UTF-8 explicitly rather than with the platform default charset.
        Launcher.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
    }

    /**
     * A new OperateOption is created for each call, so no option values carry from one operation
     * to the next. The keys are passed as one array.
     */
    private static OperationResult run(String op, String entity, Object... pks) {
        return OperationServiceHelper.executeOperate(op, entity, pks, OperateOption.create());
    }

    /**
     * Keeps the messages in the order the result reports them. Tests that compare against a whole
     * list therefore depend on that order as well as on the text.
     */
    private static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(i -> list.add(i.getMessage()));
        return list;
    }

    /**
     * Reloads the whole bill from storage by id and returns one named entry collection. The
     * caller's index then selects a row.
     */
    private static DynamicObjectCollection rows(String entity, long id, String entry) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection(entry);
    }

    /**
     * Uses compareTo instead of equals so that "40" and "40.00" count as equal despite their
     * different scales. The failure message shows both values.
     */
    private static void assertQty(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void saveSubmitAndDeleteRefuseBadActivityTimesAndUnauditedChangeBills() {
        // Of the three reports, only 20 saves. The two refusals come back in order: first the
        // activity-list time rule (actual start time must not be after actual finish time), then
        // the unaudited change-bill rule.
        OperationResult saved = run("save", REPORT, 20L, 21L, 22L);
        assertEquals(Arrays.asList(20L), saved.getSuccessPkIds());
        assertEquals(Arrays.asList("汇总分录第1行的活动列表第1行不满足条件：实际开始时间小于等于实际完成时间。",
                "工单汇报单第1分录对应的生产工单分录存在未审核的工单变更单，保存失败。"), messages(saved));

        // Both reports fail to submit. Report 22 is refused for the unaudited change bill and
        // stays in status "A".
        OperationResult submitted = run("submit", REPORT, 21L, 22L);
        assertFalse(submitted.isSuccess());
        assertTrue(messages(submitted).contains("工单汇报单第1分录对应的生产工单分录存在未审核的工单变更单，提交失败。"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(22L, REPORT).getString("billstatus"));

        // The delete is done per bill. Report 21 is removed, while 22 is refused for its unaudited
        // change bill and can still be loaded.
        OperationResult deleted = run("delete", REPORT, 21L, 22L);
        assertEquals(Arrays.asList(21L), deleted.getSuccessPkIds());
        assertEquals(Arrays.asList("工单汇报单第1分录对应的生产工单分录存在未审核的工单变更单，删除失败。"), messages(deleted));
        assertNotNull(BusinessDataServiceHelper.loadSingle(22L, REPORT));
    }

    @Test
    void auditUpdatesOrdersStockAndBackflushAndPushesInboundBill() {
        // After the audit of report 20, the checks below cover every downstream effect. These are
        // the begin book dates on order 10 and log 40, the use and WIP quantities of stock bill
        // 30, one generated inbound bill, and the backflush status of the second summary row.
        assertTrue(run("audit", REPORT, 20L).isSuccess());

        DynamicObjectCollection lines = rows("pom_mftorder", 10L, "treeentryentity");
        assertEquals("2024-05-05", Convert.formatDate(lines.get(0).getDate("beginbookdate")));
        assertEquals("2024-05-01", Convert.formatDate(lines.get(1).getDate("beginbookdate")));
        assertEquals("2024-05-05", Convert.formatDate(BusinessDataServiceHelper.loadSingle(40L, "pom_xmftorderlog")
                .getDate("beginbookdate")));
        DynamicObject stockRow = rows(STOCK, 30L, "stockentry").get(0);
        assertQty("40", stockRow.getBigDecimal("useqty"));
        assertQty("60", stockRow.getBigDecimal("wipqty"));

        // An empty filter array loads every inbound bill. Exactly one is expected, numbered
        // "MI-00001", with one row tied to order entry 1001 and a quantity of 8.
        DynamicObject[] inbills = BusinessDataServiceHelper.load(INBILL, "billno,billentry", new QFilter[0]);
        assertEquals(1, inbills.length);
        assertEquals("MI-00001", inbills[0].getString("billno"));
        DynamicObjectCollection inRows = inbills[0].getDynamicObjectCollection("billentry");
        assertEquals(1, inRows.size());
        assertEquals(1001L, inRows.get(0).getLong("mftentryid"));
        assertQty("8", inRows.get(0).getBigDecimal("qty"));

        // The second summary row reads "B" after the audit and "A" again after the unaudit.
        assertEquals("B", rows(REPORT, 20L, "sumentry").get(1).getString("backflushstatus"));
        assertTrue(run("unaudit", REPORT, 20L).isSuccess());
        assertEquals("A", rows(REPORT, 20L, "sumentry").get(1).getString("backflushstatus"));
    }

    @Test
    void auditWithAReportWithoutBookDateKeepsTheOtherReportsBeginDate() {
        // Report 21 is edited only in memory: its book date is cleared and the first summary row
        // gets a material type and an order number. It is then audited next to report 20, passing
        // the objects themselves and a null option. Order 10's first row must still read
        // 2024-05-05 afterwards.
        DynamicObject other = BusinessDataServiceHelper.loadSingle(21L, REPORT);
        other.set("bookdate", null);
        other.getDynamicObjectCollection("sumentry").get(0).set("matertype", "A");
        other.getDynamicObjectCollection("sumentry").get(0).set("manufacturenun", "MO-1");
        OperationResult audited = OperationServiceHelper.executeOperate("audit", REPORT,
                new Object[] {BusinessDataServiceHelper.loadSingle(20L, REPORT), other}, null);
        assertTrue(audited.isSuccess(), audited.getMessage());
        assertEquals("2024-05-05", Convert.formatDate(rows("pom_mftorder", 10L, "treeentryentity").get(0).getDate("beginbookdate")));
    }

    @Test
    void auditFailsWithoutCodeRuleOrOnBadRows() {
        // Removes code rule 1 from the fixture. The audit then fails with the message that the
        // downstream bill has no code rule, and no inbound bill is written.
        DeleteServiceHelper.delete("bos_coderule", new QFilter[] {new QFilter("id", "=", 1L)});
        OperationResult audited = run("audit", REPORT, 20L);
        assertFalse(audited.isSuccess());
        assertEquals("下游单据缺少编码规则，无法生成。", audited.getMessage());
        assertEquals(0, BusinessDataServiceHelper.load(INBILL, "id", new QFilter[0]).length);

        // The first summary row of report 21 gets a completed quantity of 4 and an empty material
        // type. Both rules fire in order: first the empty material type, then the rule that the
        // reported quantity must equal qualified plus concession-accepted plus scrapped plus
        // repaired plus reworked.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, REPORT);
        DynamicObject row = bill.getDynamicObjectCollection("sumentry").get(0);
        row.set("completqty", new BigDecimal("4"));
        row.set("matertype", "");
        OperationResult refused = OperationServiceHelper.executeOperate("audit", REPORT, new Object[] {bill}, null);
        assertEquals(Arrays.asList("汇总分录第1行的“物料类型”不能为空。",
                "第1行分录为非产品检验的物料，“汇报数量”须满足条件：汇报数量=合格数量+让步接收数量+报废数量+返修数量+返工数量。"),
                messages(refused));
    }

    @Test
    void stockSaveComputesUseAndWipQtyOfInitBills() {
        // Bill 31's rows get computed use and WIP quantities (10/20 and 2/0). Bill 30's row reads
        // 0 after this save, whereas it reads 40 after the audit of report 20 in the audit test.
        assertTrue(run("save", STOCK, 31L, 30L).isSuccess());
        DynamicObjectCollection init = rows(STOCK, 31L, "stockentry");
        assertQty("10", init.get(0).getBigDecimal("useqty"));
        assertQty("20", init.get(0).getBigDecimal("wipqty"));
        assertQty("2", init.get(1).getBigDecimal("useqty"));
        assertQty("0", init.get(1).getBigDecimal("wipqty"));
        assertQty("0", rows(STOCK, 30L, "stockentry").get(0).getBigDecimal("useqty"));
    }

    @Test
    void importOverridesDraftInitBillsKeepingProtectedFields() {
        // Launcher.run returns a text report. It must begin with the overall outcome, the saved
        // ids and the counts, and contain one message per refused row: row 4 for a status other
        // than draft and row 5 for a bill that is not an initialization bill.
        String out = Launcher.run(DATA, "import", STOCK, "src/test/resources/reports/stock-import.json");
        assertTrue(out.startsWith("success: false\nsaved: [31]\nfailed: 2, rows: 5\n"), out);
        assertTrue(out.contains("message: row 4: 单据状态填写不正确，不允许直接引入非暂存状态的单据，请修改后重新引入。\n"), out);
        assertTrue(out.contains("message: row 5: 不允许引入非初始化的单据\n"), out);

        // Bill 31 after the import has org 100 and three entries. The first entry carries material
        // 8, quantity type "X", standard quantity 5, base quantity 60 and use quantity 12. The
        // third entry has a standard quantity of 0, and bill 32's first row has a base quantity of
        // 10.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(31L, STOCK);
        assertEquals(100L, bill.getLong("org"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("stockentry");
        assertEquals(3, entries.size());
        assertEquals(8L, entries.get(0).getLong("materialid"));
        assertEquals("X", entries.get(0).getString("qtytype"));
        assertQty("5", entries.get(0).getBigDecimal("standqty"));
        assertQty("60", entries.get(0).getBigDecimal("baseqty"));
        assertQty("12", entries.get(0).getBigDecimal("useqty"));
        assertEquals(12L, entries.get(1).getLong("materialid"));
        assertEquals(13L, entries.get(2).getLong("materialid"));
        assertQty("0", entries.get(2).getBigDecimal("standqty"));
        assertQty("10", rows(STOCK, 32L, "stockentry").get(0).getBigDecimal("baseqty"));
    }
}
