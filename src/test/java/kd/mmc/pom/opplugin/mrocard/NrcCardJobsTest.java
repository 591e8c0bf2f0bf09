/*
 * Drives non-routine card (pom_mronrc) operations, distribution-plan lock and unlock, and
 * manufacturing-order serial numbers through OperationServiceHelper.executeOperate, then checks
 * the stored results. Each test loads a JSON fixture from src/test/resources/mro-cards via
 * Launcher.load. It may then edit records with SaveServiceHelper.save or insert link rows straight
 * into t_pom_mroorder_tc, and runs one or more operations by key. Finally it reloads the bills
 * through BusinessDataServiceHelper and asserts on fields, success ids and messages. Failed
 * assertions print messages, which joins the operation's summary with every error or validation
 * info so the reason for a refusal is visible.
 */
package kd.mmc.pom.opplugin.mrocard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Store;

/** NRC cards, the distribution-plan lock check and serial numbers, run through the operations the metadata binds. */
class NrcCardJobsTest {

    /**
     * Route to the scm database holding t_pom_mroorder_tc, the link table that the relink tests
     * seed and query with plain SQL.
     */
    private static final DBRoute SCM = new DBRoute("scm");

    /**
     * Reads the fixture as UTF-8 text from a path relative to the working directory and hands it
     * to Launcher.load. Every test calls it before touching data, and the card-user test calls it
     * a second time between its two phases.
     */
    private static void load(String file) throws Exception {
        Launcher.load(new String(Files.readAllBytes(Paths.get("src/test/resources/mro-cards/" + file)), StandardCharsets.UTF_8));
    }

    /**
     * The varargs ids become the operation's pk array. The option may be null, as most tests pass.
     */
    private static OperationResult run(String op, String entity, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
    }

    /**
     * String.valueOf turns a null summary into the text null instead of throwing. Each info
     * message follows after a pipe, giving for example summary|error1|error2.
     */
    private static String messages(OperationResult result) {
        StringBuilder text = new StringBuilder(String.valueOf(result.getMessage()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append('|').append(info.getMessage());
        }
        return text.toString();
    }

    /**
     * Reloads the card by pk so assertions see what the operation stored, not an in-memory copy.
     */
    private static DynamicObject nrc(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pom_mronrc");
    }

    /**
     * First tree entry row only; the fixture cards keep the fields under test there. An empty
     * entry would throw IndexOutOfBoundsException.
     */
    private static DynamicObject row(DynamicObject bill) {
        return bill.getDynamicObjectCollection("treeentryentity").get(0);
    }

    /**
     * Entry table id from the conversion metadata; these ids fill the fstableid and fttableid
     * columns of the link rows.
     */
    private static long tableId(String entity, String key) {
        return ConvertMetaServiceHelper.loadTableDefine(entity, key).getTableId();
    }

    @Test
    void saveFillsCardUserAndDefectTypesAndMovesTheLinkToTheNewSourceOrder() throws Exception {
        load("nrc.json");
        long tTable = tableId("pom_mronrc", "treeentryentity");
        long sTable = tableId("pom_mroorder", "treeentryentity");
        // Seeds a link from row 2011 of source bill 2001 to row 3011 of card 3001. After save, the
        // single link must name bill 2002, row 2021 instead, matching the row's sorderno MO-2.
        DB.execute(SCM, "insert into t_pom_mroorder_tc (fstableid, fsbillid, fsid, fttableid, ftbillid, ftid) values (?, ?, ?, ?, ?, ?)",
                sTable, 2001L, 2011L, tTable, 3001L, 3011L);

        OperationResult result = run("save", "pom_mronrc", null, 3001L);

        assertTrue(result.isSuccess(), messages(result));
        DynamicObject row = row(nrc(3001L));
        assertEquals(301L, row.getDynamicObject("carduser").getPkValue());
        assertEquals(401L, row.getDynamicObjectCollection("defecttype").get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals("MO-2", row.getString("sorderno"));
        List<Object[]> links = DB.query(SCM, "select fsbillid, fsid from t_pom_mroorder_tc where ftbillid = ?", 3001L);
        assertEquals(1, links.size());
        assertEquals(Arrays.asList(2002L, 2021L), Arrays.asList(((Number) links.get(0)[0]).longValue(), ((Number) links.get(0)[1]).longValue()));
    }

    @Test
    void everyRowOfTheCardMovesItsLinkToTheNewSourceOrder() throws Exception {
        load("nrc.json");
        DynamicObject card = nrc(3001L);
        // Adds a second row with sorderno MO-1 and saves it directly, without the save operation,
        // so the card has two rows before any link exists.
        card.getDynamicObjectCollection("treeentryentity").addNew().set("sorderno", "MO-1");
        SaveServiceHelper.save(new DynamicObject[] {card});
        for (DynamicObject row : nrc(3001L).getDynamicObjectCollection("treeentryentity")) {
            // One link per card row, all naming source bill 2001. After the save operation both
            // must name 2002, so every row is relinked, not only the first.
            DB.execute(SCM, "insert into t_pom_mroorder_tc (fstableid, fsbillid, fsid, fttableid, ftbillid, ftid) values (?, ?, ?, ?, ?, ?)",
                    tableId("pom_mroorder", "treeentryentity"), 2001L, 2011L, tableId("pom_mronrc", "treeentryentity"), 3001L, row.getPkValue());
        }

        assertTrue(run("save", "pom_mronrc", null, 3001L).isSuccess());

        List<Object[]> links = DB.query(SCM, "select fsbillid from t_pom_mroorder_tc where ftbillid = ?", 3001L);
        assertEquals(2, links.size());
        for (Object[] link : links) {
            assertEquals(2002L, ((Number) link[0]).longValue());
        }
    }

    @Test
    void cardUserMustBeThereWithoutQualificationCardsAndAuthorizedWithThem() throws Exception {
        load("nrc.json");
        // With the pom parameters removed from Store, saving 3001 and 3002 together must keep only
        // 3002 as a success and report the empty card-user message.
        Store.parameters().remove("pom");
        OperationResult result = run("save", "pom_mronrc", null, 3001L, 3002L);
        assertEquals(Collections.singletonList(3002L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("出卡者为空，不允许保存。"), messages(result));

        // The second phase starts from a fresh fixture load. Person 302 is accepted by a plain
        // save but must be refused at submit as not authorized.
        load("nrc.json");
        DynamicObject card = nrc(3002L);
        row(card).set("carduser", BusinessDataServiceHelper.loadSingle(302L, "mpdm_manuperson"));
        SaveServiceHelper.save(new DynamicObject[] {card});
        result = run("submit", "pom_mronrc", null, 3002L);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("出卡者非授权人员，不允许提交。"), messages(result));
    }

    @Test
    void submitFillsBillTypeHeadBillNoDefaultTransactionTypeAndApprovalStatus() throws Exception {
        load("nrc.json");

        // Both cards are submitted in one call. Card 3001 must then carry status B, approval
        // status B, bill type 501, default transaction type 601 and row headbillno NRC-1.
        OperationResult result = run("submit", "pom_mronrc", null, 3001L, 3002L);

        assertTrue(result.isSuccess(), messages(result));
        DynamicObject card = nrc(3001L);
        assertEquals("B", card.getString("billstatus"));
        assertEquals("B", card.getString("approvalstatus"));
        assertEquals(501L, card.getLong("orderbilltype"));
        assertEquals(601L, card.getDynamicObject("transactiontype").getPkValue());
        assertEquals("NRC-1", row(card).getString("headbillno"));
    }

    @Test
    void submitIsRefusedWithoutADefaultTransactionType() throws Exception {
        load("nrc.json");
        // Clearing isdefault on transaction type 601 leaves no default type. Submit must fail with
        // the no-default message and leave the card in status A.
        DynamicObject type = BusinessDataServiceHelper.loadSingle(601L, "mpdm_transactproduct");
        type.set("isdefault", false);
        SaveServiceHelper.save(new DynamicObject[] {type});

        OperationResult result = run("submit", "pom_mronrc", null, 3001L);

        assertFalse(result.isSuccess());
        assertEquals("不存在业务类型为非例行检修的默认生产事务类型，请先设置后再提交。", result.getMessage());
        assertEquals("A", nrc(3001L).getString("billstatus"));
    }

    @Test
    void formEditSyncsTheProcessPlanAndATradeMayNotBeCleared() throws Exception {
        load("nrc.json");
        OperateOption option = OperateOption.create();
        // The formedit variable, set to the string true, is passed to both saves. The first save
        // is expected to copy trade 1201, hours 2.5 and group 1301 into process plan 4001.
        option.setVariableValue("formedit", "true");

        assertTrue(run("save", "pom_mronrc", option, 3001L).isSuccess());
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(4001L, "sfc_mromanuftech");
        DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").get(0);
        assertEquals(1201L, opr.getDynamicObject("oprprofessiona").getPkValue());
        // compareTo is used instead of equals so a stored scale such as 2.50 still matches 2.5.
        assertEquals(0, new java.math.BigDecimal("2.5").compareTo(plan.getBigDecimal("actualhours")));
        assertEquals(0, new java.math.BigDecimal("2.5").compareTo(opr.getBigDecimal("oprworkhours")));
        assertEquals(1301L, opr.getDynamicObject("oprprocessgroup").getPkValue());

        DynamicObject card = nrc(3001L);
        row(card).set("maintrade", null);
        // The edited bill is passed instead of a pk. The refusal must leave the stored maintrade
        // at 1201, as the reload below checks.
        OperationResult result = run("save", "pom_mronrc", option, card);
        assertFalse(result.isSuccess());
        assertEquals("检修工序计划PL-1行业必录，不允许清空。", result.getMessage());
        assertEquals(1201L, row(nrc(3001L)).getDynamicObject("maintrade").getPkValue());
    }

    @Test
    void auditBuildsTheComponentListsAndNumbersTheCard() throws Exception {
        load("nrc.json");

        OperationResult result = run("audit", "pom_mronrc", null, 3002L);

        assertTrue(result.isSuccess(), messages(result));
        // Component lists are found by orderentryid, here card row 3021. Exactly one list is
        // expected, whose first part is material 902 at standard qty 2 and whose second part has
        // qty 0.5.
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mrostock", "id,stockentry",
                new QFilter[] {new QFilter("orderentryid", "=", 3021L)});
        assertEquals(1, stocks.length);
        List<DynamicObject> parts = stocks[0].getDynamicObjectCollection("stockentry");
        assertEquals(902L, parts.get(0).getDynamicObject("materialid").getPkValue());
        assertEquals(0, new java.math.BigDecimal("2").compareTo(parts.get(0).getBigDecimal("standqty")));
        assertEquals(0, new java.math.BigDecimal("0.5").compareTo(parts.get(1).getBigDecimal("standqty")));
        DynamicObject card = nrc(3002L);
        assertEquals("C", card.getString("approvalstatus"));
        assertTrue(card.getBoolean("isshowlist"));
        assertTrue(card.getBoolean("numberautogen"));
        // Audit numbers the card NRC-P01-0002 and copies that number into the row's headbillno.
        assertEquals("NRC-P01-0002", card.getString("orderbillno"));
        assertEquals(card.getString("orderbillno"), row(card).getString("headbillno"));
    }

    @Test
    void unauditIsRefusedForAFinishedRowAndOtherwiseGivesTheNumberBack() throws Exception {
        load("nrc.json");
        DynamicObject card = nrc(3003L);
        // Row taskstatus C makes unaudit fail with the finished-row message. The same card object
        // is then reset to A and saved again before the second unaudit.
        row(card).set("taskstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {card});
        OperationResult result = run("unaudit", "pom_mronrc", null, 3003L);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("非例行工卡NRC-3“任务状态”为“完工”，不允许反审核。"), messages(result));

        row(card).set("taskstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {card});
        result = run("unaudit", "pom_mronrc", null, 3003L);

        assertTrue(result.isSuccess(), messages(result));
        card = nrc(3003L);
        assertEquals("A", card.getString("billstatus"));
        assertEquals("A", card.getString("approvalstatus"));
        // A successful unaudit blanks orderbillno and clears isshowlist. It also puts NRC-P01-0001
        // into the recycled column of the first sequence entry of code rule 701.
        assertEquals("", card.getString("orderbillno"));
        assertFalse(card.getBoolean("isshowlist"));
        assertEquals("NRC-P01-0001", BusinessDataServiceHelper.loadSingle(701L, "bos_coderule")
                .getDynamicObjectCollection("sequenceentry").get(0).getString("recycled"));
    }

    @Test
    void approvalUnauditSetsApprovalStatusE() throws Exception {
        load("nrc.json");
        assertTrue(run("approvalunaudit", "pom_mronrc", null, 3003L).isSuccess());
        assertEquals("E", nrc(3003L).getString("approvalstatus"));
    }

    @Test
    void favorAddsTheCurrentUserOnce() throws Exception {
        load("nrc.json");
        // Favoring twice still succeeds, yet the card ends with two favorers, the second being
        // user 1. So the current user is added only once next to the entry already in the fixture.
        assertTrue(run("favor", "pom_mronrc", null, 3003L).isSuccess());
        assertTrue(run("favor", "pom_mronrc", null, 3003L).isSuccess());
        List<DynamicObject> favorers = nrc(3003L).getDynamicObjectCollection("mulfavorer");
        assertEquals(2, favorers.size());
        assertEquals(1L, favorers.get(1).get("fbasedataid_id"));
    }

    @Test
    void lockAndUnlockNeedAnAuditedBillInTheRightCloseState() throws Exception {
        load("orders.json");
        // Of plans 5001 to 5003 only 5001 may lock. The others must fail with the unaudited and
        // already-closed messages.
        OperationResult result = run("lock", "pom_distribplan", null, 5001L, 5002L, 5003L);
        assertEquals(Collections.singletonList(5001L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("单据未审核，不允许进行该操作。"), messages(result));
        assertTrue(messages(result).contains("状态为关闭，不允许关闭。"), messages(result));

        // Unlocking 5001 and 5003 succeeds only for 5003, and the other plan gets the not-closed
        // message.
        result = run("unlock", "pom_distribplan", null, 5001L, 5003L);
        assertEquals(Collections.singletonList(5003L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("状态不为关闭，不允许反关闭。"), messages(result));
    }

    /**
     * Statuses of the serial numbers whose srcentryid is the given order row, in load order. The
     * list is empty when the row has none.
     */
    private static List<String> serialStatuses(long rowId) {
        DynamicObject[] serials = BusinessDataServiceHelper.load("bd_serialnumber", "id,status",
                new QFilter[] {new QFilter("srcentryid", "=", rowId)});
        String[] statuses = new String[serials.length];
        for (int i = 0; i < serials.length; i++) {
            statuses[i] = serials[i].getString("status");
        }
        return Arrays.asList(statuses);
    }

    @Test
    void serialNumbersFollowTheOrderOnlyForSerialManagedRows() throws Exception {
        load("orders.json");
        // Submit creates two serials in status A for row 6011 and none for row 6012. Afterwards
        // unsubmit moves them to C, submit back to A, audit to B and unaudit to C.
        assertTrue(run("submit", "pom_mftorder", null, 6001L).isSuccess());
        assertEquals(Arrays.asList("A", "A"), serialStatuses(6011L));
        assertEquals(Collections.emptyList(), serialStatuses(6012L));

        assertTrue(run("unsubmit", "pom_mftorder", null, 6001L).isSuccess());
        assertEquals(Arrays.asList("C", "C"), serialStatuses(6011L));
        assertTrue(run("submit", "pom_mftorder", null, 6001L).isSuccess());
        assertEquals(Arrays.asList("A", "A"), serialStatuses(6011L));
        assertTrue(run("audit", "pom_mftorder", null, 6001L).isSuccess());
        assertEquals(Arrays.asList("B", "B"), serialStatuses(6011L));
        assertTrue(run("unaudit", "pom_mftorder", null, 6001L).isSuccess());
        assertEquals(Arrays.asList("C", "C"), serialStatuses(6011L));
    }
}
