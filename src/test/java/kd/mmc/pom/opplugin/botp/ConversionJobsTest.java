/*
 * Runs platform push conversions over JSON fixture data and checks the target bills they produce.
 * Each test pushes through push, which loads a fixture, selects source ids and adds custom
 * parameters; targets then asserts success and loads the resulting bills. The helpers day and
 * assertQty compare dates by calendar day and decimals by numeric value, so time-of-day and scale
 * differences in the fixtures do not matter.
 */
package kd.mmc.pom.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** The convert plug-ins, each pushed by its rule of the metadata on the records of src/test/resources/conversions. */
class ConversionJobsTest {

    /**
     * The fixture is loaded before the arguments are built, so each push sees only that file's
     * data; the rule id is formed as source and target joined by a dash, for example
     * "pom_mftorder-pom_mftorderreport".
     */
    private static ConvertOperationResult push(String data, String source, String target, String[] params, long... ids) throws IOException {
        Launcher.load(new String(Files.readAllBytes(Paths.get("src/test/resources/conversions", data)), StandardCharsets.UTF_8));
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        args.setRuleId(source + "-" + target);
        for (long id : ids) {
            args.getSelectedRows().add(new ListSelectedRow(id));
        }
        for (String param : params) {
            // The split limit of 2 keeps everything after the first '=' as the value, so a JSON
            // value containing '=' stays whole; a parameter with no '=' would make kv[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] kv = param.split("=", 2);
            args.addCustomParam(kv[0], kv[1]);
        }
        return ConvertServiceHelper.push(args);
    }

    private static List<DynamicObject> targets(ConvertOperationResult result) {
        // The conversion message becomes the assertion message, so a failed push shows its reason
        // in the test report.
        assertTrue(result.isSuccess(), result.getMessage());
        return result.loadTargetDataObjects(null, null);
    }

    private static String day(Date date) {
        // Formats in the JVM default time zone and drops the time, so two instants on the same
        // local day compare equal.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static void assertQty(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "8" matches 8.00, where BigDecimal.equals would report a
        // mismatch.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void orderReportTakesOnlyRowsStillAllowedToReportAndRebuildsActivities() throws IOException {
        // Orders 501 and 502 merge into one report whose two summary rows come from entries 5011
        // and 5012 in that order.
        List<DynamicObject> reports = targets(push("orderreport.json", "pom_mftorder", "pom_mftorderreport", new String[0], 501, 502));
        assertEquals(1, reports.size());
        DynamicObject report = reports.get(0);
        assertEquals("2100-01-01", day(report.getDate("bookdate")));
        DynamicObjectCollection rows = report.getDynamicObjectCollection("sumentry");
        assertEquals(2, rows.size());
        assertEquals(5011L, rows.get(0).getLong("mftentryid"));
        assertEquals(5012L, rows.get(1).getLong("mftentryid"));
        DynamicObjectCollection subRows = rows.get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(1, subRows.size());
        assertEquals(301L, subRows.get(0).getDynamicObject("repactivity").getLong("id"));
        // The only activity row of the first summary row carries activity 301 with an actual
        // quantity of 8.
        assertQty("8", subRows.get(0).getBigDecimal("repactualqty"));
        assertEquals("2026-12-01", day(subRows.get(0).getDate("repactualbegintime")));
        assertTrue(rows.get(1).getDynamicObjectCollection("subentryentity").isEmpty());
    }

    @Test
    void orderReportWithNoRowLeftToReportFailsWithTheCondition() throws IOException {
        // Pushing 502 alone leaves no row to report, so the push fails and the message quotes the
        // unmet row condition.
        ConvertOperationResult result = push("orderreport.json", "pom_mftorder", "pom_mftorderreport", new String[0], 502);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("分录控制汇报数量 等于 是"), result.getMessage());
    }

    @Test
    void mroOrderReportSetsTaskTypeByDailyExpenseType() throws IOException {
        List<DynamicObject> reports = targets(push("mroreport.json", "pom_mroorder", "pom_mftorderreport", new String[0], 701, 702));
        // The book date is expected to be the day the test runs.
        assertEquals(day(new Date()), day(reports.get(0).getDate("bookdate")));
        DynamicObjectCollection first = reports.get(0).getDynamicObjectCollection("sumentry");
        DynamicObjectCollection second = reports.get(1).getDynamicObjectCollection("sumentry");
        // Each MRO order gives its own report, and the task type differs per row: B and C on the
        // first, A on both rows of the second.
        assertEquals("B", first.get(0).getString("tasktype"));
        assertEquals("C", first.get(1).getString("tasktype"));
        assertEquals("A", second.get(0).getString("tasktype"));
        assertEquals("A", second.get(1).getString("tasktype"));
    }

    @Test
    void swsRowsAreRebuiltFromTheRowsChosenForEachOrder() throws IOException {
        List<DynamicObject> sheets = targets(push("mrosws.json", "pom_mroorder", "pom_mrosws",
                new String[] {"swsEntryMap={\"MRO-001\":[9011,9012],\"MRO-002\":[9013]}", "carduser=801"}, 701, 702));
        DynamicObjectCollection rows = sheets.get(0).getDynamicObjectCollection("billentry");
        assertEquals("MRO-001", sheets.get(0).getString("sorderno"));
        assertEquals(2, rows.size());
        assertEquals("Inspect gear", rows.get(0).getString("workdesc"));
        assertEquals(951L, rows.get(0).getDynamicObject("doctype").getLong("id"));
        // The second rebuilt row has no document type but still gets seq 2, status A, the card
        // user 801 and creator 1.
        assertNull(rows.get(1).getDynamicObject("doctype"));
        assertEquals(2, rows.get(1).getInt("seq"));
        assertEquals("A", rows.get(1).getString("entrystatus"));
        assertEquals(801L, rows.get(1).getDynamicObject("entrycarduser").getLong("id"));
        assertEquals(1L, rows.get(1).getDynamicObject("entrycreator").getLong("id"));
        rows = sheets.get(1).getDynamicObjectCollection("billentry");
        assertEquals(1, rows.size());
        assertEquals("Lubricate", rows.get(0).getString("workdesc"));
    }

    @Test
    void processPlanTakesRoutingAndValidOperationsFromTheRoute() throws IOException {
        List<DynamicObject> plans = targets(push("manftech.json", "pom_mftorder", "sfc_manftech", new String[0], 501, 502));
        // Two orders produce three plans, one per planned order row.
        assertEquals(3, plans.size());
        DynamicObject plan = plans.get(0);
        DynamicObjectCollection routing = plan.getDynamicObjectCollection("proentryentity");
        assertEquals(10, routing.get(0).getInt("processseq"));
        assertEquals(20, routing.get(1).getInt("processseq"));
        DynamicObjectCollection oprs = plan.getDynamicObjectCollection("oprentryentity");
        assertEquals(2, oprs.size());
        assertEquals("10", oprs.get(0).getString("oprno"));
        assertEquals("20", oprs.get(1).getString("oprno"));
        // The first plan's first operation carries a production quantity of 10, while the second
        // plan's first operation carries 4.
        assertQty("10", oprs.get(0).getBigDecimal("oprproductionqty"));
        assertEquals(110L, plan.getDynamicObject("accountingorg").getLong("id"));
        assertEquals(110L, oprs.get(1).getDynamicObject("opraccountingorg").getLong("id"));
        assertQty("4", plans.get(1).getDynamicObjectCollection("oprentryentity").get(0).getBigDecimal("oprproductionqty"));
        // an order row without an explode date keeps every operation of the route
        DynamicObject undated = targets(push("manftech.json", "pom_mftorder", "sfc_manftech", new String[0], 503)).get(0);
        assertEquals(3, undated.getDynamicObjectCollection("oprentryentity").size());
    }

    @Test
    void mroProcessPlanTakesCardRepairRowOrPanelAndCardQuantities() throws IOException {
        // Orders 701, 702 and 703 give one plan each, checked in that order: card row, NRC row and
        // panel.
        List<DynamicObject> plans = targets(push("mromanuftech.json", "pom_mroorder", "sfc_mromanuftech", new String[0], 701, 702, 703));
        DynamicObjectCollection cardOprs = plans.get(0).getDynamicObjectCollection("oprentryentity");
        assertEquals(1, cardOprs.size());
        DynamicObject act = cardOprs.get(0).getDynamicObjectCollection("actsubentryentity").get(0);
        // Plan and actual quantities on the card activity are both 2.5, while the plan's actual
        // hours are 3.
        assertQty("2.5", act.getBigDecimal("actplantotalqty"));
        assertQty("2.5", act.getBigDecimal("actqty"));
        assertQty("3", plans.get(0).getBigDecimal("actualhours"));
        DynamicObject nrcOpr = plans.get(1).getDynamicObjectCollection("oprentryentity").get(0);
        // The NRC operation links back to row 9011 with process group 842 and source type E.
        assertEquals(9011L, nrcOpr.getLong("oprswsentryid"));
        assertEquals(842L, nrcOpr.getDynamicObject("oprprocessgroup").getLong("id"));
        assertEquals("E", nrcOpr.getString("oprsourcetype"));
        DynamicObjectCollection panelOprs = plans.get(2).getDynamicObjectCollection("oprentryentity");
        assertEquals(1, panelOprs.size());
        assertQty("5.5", panelOprs.get(0).getBigDecimal("oprworkhours"));
        assertEquals(841L, plans.get(2).getDynamicObjectCollection("groentryentity").get(0).getDynamicObject("groprocessgroup").getLong("id"));
    }

    @Test
    void mroOrdersAreNumberedByTheirTransactionTypeCodeRule() throws IOException {
        List<DynamicObject> orders = targets(push("mrocoderule.json", "pom_mrosws", "pom_mroorder", new String[0], 901, 902, 903));
        // The first two orders get numbers from their code rules with auto-generation on; the
        // third gets an empty number and auto-generation off.
        assertEquals("WO-P1-SWS-1-001", orders.get(0).getString("billno"));
        assertTrue(orders.get(0).getBoolean("numberautogen"));
        assertEquals("WO-P1-SWS-2-001", orders.get(1).getString("billno"));
        assertEquals("", orders.get(2).getString("billno"));
        assertFalse(orders.get(2).getBoolean("numberautogen"));
    }

    @Test
    void requisitionRoundsToMinimumBatchAndTakesSchemeStatuses() throws IOException {
        List<DynamicObject> bills = targets(push("stock.json", "pom_mftstock", "im_mdc_mftomreqapplybill", new String[0], 601, 602));
        DynamicObject bill = bills.get(0);
        DynamicObject batchRow = bill.getDynamicObjectCollection("billentry").get(0);
        // The batch row holds base quantity 30 and quantity 3, with the bill quantity copied to
        // the audit, unpicked and second-unit quantities.
        assertQty("30", batchRow.getBigDecimal("baseqty"));
        assertQty("3", batchRow.getBigDecimal("qty"));
        assertQty("3", batchRow.getBigDecimal("auditqty"));
        assertQty("3", batchRow.getBigDecimal("unpickqty"));
        assertQty("3", batchRow.getBigDecimal("qtyunit2nd"));
        assertEquals(1402L, batchRow.getDynamicObject("unit").getLong("id"));
        assertEquals(1701L, batchRow.getDynamicObject("outinvstatus").getLong("id"));
        DynamicObject reworkRow = bill.getDynamicObjectCollection("billentry").get(1);
        // The rework row keeps quantity 0.7 and takes a different outbound status from the batch
        // row.
        assertQty("0.7", reworkRow.getBigDecimal("qty"));
        assertEquals(1536101894978546688L, reworkRow.getDynamicObject("outinvstatus").getLong("id"));
        assertEquals(1301L, bill.getDynamicObject("settlecurrency").getLong("id"));
        assertEquals("bos_org", bill.getString("supplyownertype"));
        assertEquals("2100-01-01", day(bill.getDate("bookdate")));
        // The requisition leaves the profession field empty, unlike the feed order in the last
        // test.
        assertNull(bill.getDynamicObject("professiona"));
        assertEquals(1701L, bills.get(1).getDynamicObjectCollection("billentry").get(0).getDynamicObject("outinvstatus").getLong("id"));
    }

    @Test
    void reworkRowStopsThePushWhenTheSchemeLacksTheDefectiveStatus() throws IOException {
        ConvertOperationResult result = push("stock.json", "pom_mftstock", "im_mdc_mftproorder", new String[0], 601, 602);
        assertFalse(result.isSuccess());
        // With the same data, the production-issue target fails on the rework row with this exact
        // message.
        assertEquals("返工领料出库时库存事务（生产领料）的出库库存状态无“不良”状态值。", result.getMessage());
    }

    @Test
    void feedOrderTakesTheCurrentUsersProfession() throws IOException {
        DynamicObject bill = targets(push("stock.json", "pom_mftstock", "im_mdc_mftfeedorder", new String[0], 602)).get(0);
        // Only row 602 is pushed, and its single row carries quantity 0.4.
        assertEquals(1601L, bill.getDynamicObject("professiona").getLong("id"));
        assertQty("0.4", bill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty"));
    }
}
