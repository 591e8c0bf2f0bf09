/*
 * Checks supplementary work orders (pom_mrosws) and follow-up work after MRO order audits, using
 * fixtures in which the acting user can be chosen. Saves, status changes and row actions are run,
 * optionally limited to chosen entries through the "selectentryids" variable. The tests then read
 * back bill rows, process plans (sfc_mromanuftech) and the messages queued in pom_sendmsg for a
 * given receiver. Loading as user 1 or user 2 decides whether the saving user is the row's creator
 * or its helper, and so which notice is sent.
 */
package kd.mmc.pom.opplugin.mro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Supplementary work orders (pom_mrosws) and the order-audit follow-ups. */
class MroSwsJobsTest {

    private static final String SWS = "pom_mrosws";

    /**
     * The user is swapped by a plain text replace of the exact form "userId": 1 with one space. A
     * fixture written in another format keeps its original user.
     */
    private static void load(String file, String userId) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("src/test/resources/mro-sws/" + file)), StandardCharsets.UTF_8);
        Launcher.load(json.replace("\"userId\": 1", "\"userId\": " + userId));
    }

    /**
     * With null, the option carries no entry selection. Otherwise the entry ids are passed as
     * text: for bill 200, "2001" acts on the first row and "2002" on the second.
     */
    private static OperationResult run(String op, String entity, String selectEntryIds, Object... pks) {
        OperateOption option = OperateOption.create();
        if (selectEntryIds != null) {
            option.setVariableValue("selectentryids", selectEntryIds);
        }
        return OperationServiceHelper.executeOperate(op, entity, pks, option);
    }

    private static DynamicObject row(String entity, long id, String entry, int index) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection(entry).get(index);
    }

    /**
     * Returns only the message contents whose receiver id equals the given user.
     */
    private static DynamicObjectCollection messagesTo(long userId) {
        return QueryServiceHelper.query("pom_sendmsg", "content", new QFilter[] {new QFilter("receiverid", "=", userId)});
    }

    @Test
    void saveNumbersRowsAndSyncsOrdersAndProcessPlans() throws Exception {
        load("sws.json", "1");
        // Saving bill 200 as user 1 marks that user as modifier of row 0 and numbers back bill
        // 2001 "SWSB-00001". It copies the defect text and the 2.5 planned hours into order 101,
        // and puts 2.5 hours and group 41 into plan 301.
        assertTrue(run("save", SWS, null, 200L).isSuccess());

        DynamicObject row = row(SWS, 200L, "billentry", 0);
        assertEquals(1L, row.getLong("entrymodifier"));
        assertEquals("SWSB-00001", BusinessDataServiceHelper.loadSingle(2001L, "pom_mroswsback").getString("billno"));
        DynamicObject order = row("pom_mroorder", 101L, "treeentryentity", 0);
        assertEquals("更换刹车片", order.getString("defectdesc"));
        assertEquals(0, new BigDecimal("2.5").compareTo(order.getBigDecimal("planhours")));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(301L, "sfc_mromanuftech");
        assertEquals(0, new BigDecimal("2.5").compareTo(plan.getDynamicObjectCollection("oprentryentity").get(0).getBigDecimal("oprworkhours")));
        assertEquals(41L, plan.getDynamicObjectCollection("groentryentity").get(0).getDynamicObject("groprocessgroup").getPkValue());
        // the source order's plan: group G1 re-totalled, group G2 added as operation 20
        DynamicObjectCollection oprs = BusinessDataServiceHelper.loadSingle(300L, "sfc_mromanuftech").getDynamicObjectCollection("oprentryentity");
        // Plan 300 ends with two operations. The first holds 2.5 supplementary hours; the second,
        // added as number "20" in status "A", holds 1.5.
        assertEquals(2, oprs.size());
        assertEquals(0, new BigDecimal("2.5").compareTo(oprs.get(0).getBigDecimal("mroswshours")));
        assertEquals("20", oprs.get(1).getString("oprno"));
        assertEquals("A", oprs.get(1).getString("oprstatus"));
        assertEquals(0, new BigDecimal("1.5").compareTo(oprs.get(1).getBigDecimal("mroswshours")));
        // the help invitation goes to the helper of row 1 only (row 2 asks for no help)
        assertEquals(1, QueryServiceHelper.query("pom_sendmsg", "content", new QFilter[0]).size());
        // Exactly one message exists in all, addressed to user 2: row 1 of SWS-1 has sent a help
        // invitation.
        assertEquals("补充工作单[SWS-1]第1行发起协助邀请，请及时处理。", messagesTo(2L).get(0).getString("content"));
    }

    @Test
    void aNewPlanOperationIsAddedWhenTheSourceOrderHasNoRows() throws Exception {
        load("sws.json", "1");
        // Order 100's rows are cleared and saved directly with SaveServiceHelper, not through an
        // operation. The later save of bill 200 must still add operation "20" to plan 300, with no
        // planned begin time.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(100L, "pom_mroorder");
        order.getDynamicObjectCollection("treeentryentity").clear();
        SaveServiceHelper.save(new DynamicObject[] {order});

        OperationResult result = run("save", SWS, null, 200L);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject added = row("sfc_mromanuftech", 300L, "oprentryentity", 1);
        assertEquals("20", added.getString("oprno"));
        assertNull(added.get("oprplanbegintime"));
    }

    @Test
    void helperSavingNotifiesTheRowCreator() throws Exception {
        // Loaded as user 2, the save sends one message, to user 1, saying that row 1's help
        // invitation has been handled.
        load("sws.json", "2");
        assertTrue(run("save", SWS, null, 200L).isSuccess());
        assertEquals(1, QueryServiceHelper.query("pom_sendmsg", "content", new QFilter[0]).size());
        assertEquals("补充工作单[SWS-1]第1行的协助邀请已处理，请知悉。", messagesTo(1L).get(0).getString("content"));
    }

    @Test
    void rowStatusFollowsSubmitAuditAndUnsubmit() throws Exception {
        // The second row's status follows the bill: "B" after submit, "C" after audit and "A"
        // again after unsubmit, with user 1 kept as row modifier.
        load("sws.json", "1");
        assertTrue(run("submit", SWS, null, 200L).isSuccess());
        assertEquals("B", row(SWS, 200L, "billentry", 1).getString("entrystatus"));
        assertTrue(run("audit", SWS, null, 200L).isSuccess());
        assertEquals("C", row(SWS, 200L, "billentry", 1).getString("entrystatus"));
        assertTrue(run("unsubmit", SWS, null, 200L).isSuccess());
        DynamicObject row = row(SWS, 200L, "billentry", 1);
        assertEquals("A", row.getString("entrystatus"));
        assertEquals(1L, row.getLong("entrymodifier"));
    }

    @Test
    void emptyCardUserIsFilledWhereTheOrgUsesCardsAndRefusedElsewhere() throws Exception {
        load("sws.json", "1");
        // Bills 210 and 220 are saved together. The first info refuses SWS-3 for an empty card
        // user on entry 1. Bill 210's row is filled with card user 501, while bill 220's row stays
        // empty.
        OperationResult result = run("save", SWS, null, 210L, 220L);
        assertEquals("补充检修工单SWS-3:第1分录的出卡者为空，不允许保存。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(501L, row(SWS, 210L, "billentry", 0).getDynamicObject("entrycarduser").getPkValue());
        assertNull(row(SWS, 220L, "billentry", 0).getDynamicObject("entrycarduser"));
    }

    @Test
    void rowActionsReplayOnProcessPlansAndSetRowHours() throws Exception {
        load("sws.json", "1");
        // Cancelling row 2001 clears row 0's work hours. Unreleasing row 2002 gives row 1 the
        // cancelled 0.5 hours. Abandoning 2002 fails because PL-2 is not released.
        assertTrue(run("donothing_tocancel", SWS, "2001", 200L).isSuccess());
        assertNull(row(SWS, 200L, "billentry", 0).get("workhours"));
        // unrelease: the plan operation is K, so the row takes the cancelled hours
        assertTrue(run("donothing_unrelease", SWS, "2002", 200L).isSuccess());
        assertEquals(0, new BigDecimal("0.5").compareTo(row(SWS, 200L, "billentry", 1).getBigDecimal("workhours")));

        OperationResult abandon = run("donothing_abandon", SWS, "2002", 200L);
        assertFalse(abandon.isSuccess());
        assertEquals("操作失败:第2行,PL-2不为下达，不允许放弃维修。", abandon.getMessage());
        // For bill 210 both refusals are joined by a newline after the "操作失败:" prefix: no audited
        // plan for the order, and no plan at all. The row's work hours read 1 afterwards.
        OperationResult noPlan = run("donothing_tocancel", SWS, "2101", 210L);
        assertEquals("操作失败:第1行,分录.工单号没有审核可用的检修工序计划，不允许取消。\n第1行,检修工序计划不存在", noPlan.getMessage());
        assertEquals(0, BigDecimal.ONE.compareTo(row(SWS, 210L, "billentry", 0).getBigDecimal("workhours")));
    }

    @Test
    void orderAuditNumbersConfirmsAndAuditsStockAndPlans() throws Exception {
        load("audit.json", "1");
        // Orders 700, 710 and 720 are audited together. The date for the control number is taken
        // after the audit, and the number is that day as yyyyMMdd joined by a hyphen to the order
        // number, such as "<yyyyMMdd>-WX-PRJ1-001".
        OperationResult result = OperationServiceHelper.executeOperate("audit", "pom_mroorder",
                new Object[] {700L, 710L, 720L}, OperateOption.create());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

        DynamicObject numbered = BusinessDataServiceHelper.loadSingle(700L, "pom_mroorder");
        // Order 700 gets number "WX-PRJ1-001" with the auto-number and show-list flags set. Its
        // first row gets plan status "B", the head number and the control number. Stock 800 and
        // plan 900 are both audited to "C".
        assertEquals("WX-PRJ1-001", numbered.getString("orderbillno"));
        assertTrue(numbered.getBoolean("numberautogen") && numbered.getBoolean("isshowlist"));
        DynamicObject entry = numbered.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals("B", entry.getString("planstatus"));
        assertEquals("WX-PRJ1-001", entry.getString("headbillno"));
        assertEquals(today + "-WX-PRJ1-001", entry.getString("plandeptcontrolno"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(800L, "pom_mrostock").getString("billstatus"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(900L, "sfc_mromanuftech").getString("billstatus"));
        // no code rule on the transaction type: no number and no control number
        DynamicObject plain = BusinessDataServiceHelper.loadSingle(710L, "pom_mroorder");
        // Order 710 has no code rule on its transaction type, so both its number and its control
        // number read as empty strings.
        assertEquals("", plain.getString("orderbillno"));
        assertEquals("", plain.getDynamicObjectCollection("treeentryentity").get(0).getString("plandeptcontrolno"));
        // a component list that fails its audit: said with the order, and the order is passed on no further
        assertEquals("工单（编号：MO-9）的第1行分录，组件清单自动审核失败：上游工单（MO-9）的单据状态不为“已审核”或业务状态为“关闭”，审核失败。",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Component list 821 stays "B" after its audit fails on MO-9. Order 720 keeps its
        // show-list flag false, while the whole audit result is not asserted.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(821L, "pom_mrostock").getString("billstatus"));
        assertFalse(BusinessDataServiceHelper.loadSingle(720L, "pom_mroorder").getBoolean("isshowlist"));
    }
}
