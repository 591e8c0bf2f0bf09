/*
 * Checks the MRO order jobs as the metadata binds them to operations. These are save, submit and
 * unaudit of orders, batch creation, coordination work end and close, lock-control save and tag
 * removal, circuit-breaker update, and tool submit. Each test first calls load with a lambda that
 * edits the parsed fixture records, using rec to find a record and ref to build links, before the
 * text is handed to Launcher.load. Operations then run by id with a null option. Outcomes are read
 * back through get, or through messages, which lists row infos and falls back to the overall
 * message.
 */
package kd.mmc.pom.opplugin.mro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The MRO order jobs, run through the operations as the metadata binds them. */
class MroOrderJobsTest {

    /**
     * The lambda receives the live "records" object and must change it in place. The modified tree
     * is serialized again and loaded, and an empty lambda loads the fixture unchanged.
     */
    private static void load(Consumer<JSONObject> edit) throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/mro-orders/mro.json")),
                StandardCharsets.UTF_8));
        edit.accept(data.getJSONObject("records"));
        Launcher.load(data.toJSONString());
    }

    /**
     * Scans the entity's array in order and returns the first record with a matching id. The
     * returned object belongs to the parsed tree, so edits on it reach the loaded data. If no
     * record matches, an IllegalArgumentException naming the entity and id is thrown.
     */
    private static JSONObject rec(JSONObject records, String entity, long id) {
        JSONArray list = records.getJSONArray(entity);
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getLongValue("id") == id) {
                return list.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException(entity + " " + id);
    }

    /**
     * Builds a link object holding "$ref" and "id", the form these tests put into reference fields
     * of fixture records.
     */
    private static JSONObject ref(String entity, long id) {
        JSONObject ref = new JSONObject();
        ref.put("$ref", entity);
        ref.put("id", id);
        return ref;
    }

    private static OperationResult run(String op, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids, null);
    }

    /**
     * Row infos come first. Only when there are none and the operation still failed is the overall
     * message added, so a refusal that produces no row info still yields one entry. A success with
     * no infos gives an empty list.
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (messages.isEmpty() && !result.isSuccess()) {
            messages.add(result.getMessage());
        }
        return messages;
    }

    private static DynamicObject get(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void saveSetsOrderTypeProjectValuesAndStageText() throws Exception {
        load(r -> { });
        // After saving, order 2001 has its order type set. Its second row gets customer 201 and
        // maintenance body 401, and its first row gets stage text "W01". Order 2002's first row
        // gets the stage text "工序一".
        OperationResult result = run("save", "pom_mroorder", 2001L, 2002L);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject basic = get("pom_mroorder", 2001L);
        assertEquals(1549847396006014976L, basic.getDynamicObject("mroordertypeid").getPkValue());
        DynamicObject row = basic.getDynamicObjectCollection("treeentryentity").get(1);
        assertEquals(201L, row.getDynamicObject("customer").getPkValue());
        assertEquals(401L, row.getDynamicObject("materielmtc").getPkValue());
        assertEquals("W01", basic.getDynamicObjectCollection("treeentryentity").get(0).getString("stagetxt"));
        assertEquals("工序一", get("pom_mroorder", 2002L).getDynamicObjectCollection("treeentryentity").get(0).getString("stagetxt"));
    }

    @Test
    void saveRefusesWrongPageChapterAndMissingCustomer() throws Exception {
        // Three faults are put on row 0 of order 2001: page 3, chapter "99-99" and no customer.
        // The expected messages come in that order: page 3 is not in the work card, the chapter is
        // outside the range allowed by the bill-type parameter, and customer and body are required
        // when a work card is set.
        load(r -> {
            JSONObject row = rec(r, "pom_mroorder", 2001L).getJSONArray("treeentryentity").getJSONObject(0);
            row.put("pageseq", "3");
            row.put("ata", "99-99");
            row.remove("customer");
        });
        OperationResult result = run("save", "pom_mroorder", 2001L);

        assertEquals(java.util.Arrays.asList("页码3在工卡中不存在，请修改。", "章节号录入，99-99不在单据类型参数允许的章节范围内。",
                "当工卡有值时，客户与维修机身必录。"), messages(result));
    }

    @Test
    void aWorkCardWithoutPagesLeavesTheOtherRowsChecked() throws Exception {
        // Adds work card 1102 with no pages and puts it on order 2002's first row. Order 2002 is
        // saved before 2001, and the page-3 error on 2001 must still be reported. Only containment
        // is checked, not the full list.
        load(r -> {
            JSONObject card = new JSONObject();
            card.put("id", 1102);
            card.put("processtype", "A");
            r.getJSONArray("mpdm_mrocardroute").add(card);
            rec(r, "pom_mroorder", 2002L).getJSONArray("treeentryentity").getJSONObject(0).put("workcard", ref("mpdm_mrocardroute", 1102L));
            rec(r, "pom_mroorder", 2001L).getJSONArray("treeentryentity").getJSONObject(0).put("pageseq", "3");
        });
        OperationResult result = run("save", "pom_mroorder", 2002L, 2001L);

        assertTrue(messages(result).contains("页码3在工卡中不存在，请修改。"), messages(result).toString());
    }

    @Test
    void aWorkCardRowWithoutCustomerIsRefusedBesideACheckedRow() throws Exception {
        load(r -> {
            // Adds machine type 303 and a maintenance body 402 of that type. These, with work card
            // 1101 and page 1, go on the second row of order 2001. The single expected message is
            // the customer-and-body rule, so the first row raises nothing.
            r.getJSONArray("mpdm_mrtype").add(JSON.parseObject("{\"id\": 303}"));
            JSONObject body = JSON.parseObject("{\"id\": 402}");
            body.put("maintenequipmodel", ref("mpdm_mrtype", 303L));
            r.getJSONArray("mpdm_materialmtcinfo").add(body);
            JSONObject row = rec(r, "pom_mroorder", 2001L).getJSONArray("treeentryentity").getJSONObject(1);
            row.put("workcard", ref("mpdm_mrocardroute", 1101L));
            row.put("pageseq", "1");
            row.put("materielmtc", ref("mpdm_materialmtcinfo", 402L));
        });
        OperationResult result = run("save", "pom_mroorder", 2001L);

        assertEquals(java.util.Arrays.asList("当工卡有值时，客户与维修机身必录。"), messages(result));
    }

    @Test
    void workCardOfOtherModelIsRefused() throws Exception {
        // Makes type 302's MPD model refer to itself. The save then gives exactly one message: the
        // card's applicable model differs from the MPD model of the body's maintenance type.
        load(r -> rec(r, "mpdm_mrtype", 302L).put("modelmpdone", ref("mpdm_mrtype", 302L)));
        OperationResult result = run("save", "pom_mroorder", 2001L);

        assertEquals(java.util.Arrays.asList("工卡的适用机型与维修机身的维修机型对应的MPD机型不相等。"), messages(result));
    }

    @Test
    void projectStateAndLeftEquipmentBlockSubmit() throws Exception {
        // Project 602 is switched to state 502 and project 601 gets a real finish date. Submit
        // refuses MO-002 because Proj-B's state is Closed, and refuses MO-001 because its
        // equipment has left. Order 2001 stays in status "A".
        load(r -> {
            rec(r, "pmpd_project", 602L).put("prjstate", ref("pmpd_prjstate", 502L));
            rec(r, "pmpd_project", 601L).put("realfinshdate", "2026-12-01");
        });
        OperationResult result = run("submit", "pom_mroorder", 2001L, 2002L);

        List<String> messages = messages(result);
        assertTrue(messages.contains("MO-002：“项目”Proj-B的项目状态为Closed，不允许提交。"), messages.toString());
        assertTrue(messages.contains("MO-001：“[项目]”Proj-A的检修设备已离场，不允许创建维修工单。"), messages.toString());
        assertEquals("A", get("pom_mroorder", 2001L).getString("billstatus"));
    }

    @Test
    void submitAuditsByProjectRuleAndAuditTransmits() throws Exception {
        // With the unchanged fixture, submit takes 2001 on to "C", audited by its project's rule,
        // while 2002 stays at "B".
        load(r -> { });
        OperationResult result = run("submit", "pom_mroorder", 2001L, 2002L);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("C", get("pom_mroorder", 2001L).getString("billstatus"));
        assertEquals("B", get("pom_mroorder", 2002L).getString("billstatus"));

        // the transmit that follows the automatic audit runs the transmit validator of the project's state
        load(r -> {
            // The added rule ties the "transmit" operation of MRO orders to a validation method in
            // the business-control entries of project state 503.
            JSONObject rule = new JSONObject();
            rule.put("bcbill", "pom_mroorder");
            rule.put("bcoperationobject", "transmit");
            rule.put("bcmethod", "{\"opkey\":\"validation\"}");
            rec(r, "pmpd_prjstate", 503L).getJSONArray("bcentry").add(rule);
        });
        // The submit now fails with the transmit refusal for Proj-A in state Auto. Order 2001
        // still ends in "C", so the audit before the transmit is kept.
        result = run("submit", "pom_mroorder", 2001L);

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("MO-001：“项目”Proj-A的项目状态为Auto，不允许下达。"), result.getMessage());
        assertEquals("C", get("pom_mroorder", 2001L).getString("billstatus"));
    }

    @Test
    void unauditDropsLogsAndControlRowsAndRefusesOpenBreaker() throws Exception {
        load(r -> { });
        // Order 2003 is unaudited: it returns to "A" and its log 2101 is deleted. Order 2004 is
        // refused because a downstream breaker entry is still open, and stays "C". Control bill
        // 2201 keeps both entries. The first entry's order list shrinks to the single order 20012,
        // and the second entry keeps pk 22013.
        OperationResult result = run("unaudit", "pom_mroorder", 2003L, 2004L);

        assertEquals(java.util.Arrays.asList("下游断路器分录存在打开状态，不允许反审核"), messages(result));
        assertEquals(java.util.Arrays.asList((Object) 2003L), result.getSuccessPkIds());
        assertEquals("A", get("pom_mroorder", 2003L).getString("billstatus"));
        assertNull(get("sfc_dailyplanlog", 2101L));
        assertEquals("C", get("pom_mroorder", 2004L).getString("billstatus"));
        DynamicObjectCollection entries = get("pom_mroeleccontrol", 2201L).getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals(20012L, entries.get(0).getDynamicObjectCollection("mulorderno").get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals(1, entries.get(0).getDynamicObjectCollection("mulorderno").size());
        assertEquals(22013L, entries.get(1).getPkValue());
    }

    @Test
    void batchCreateMakesNumberedOrdersAndJobLog() throws Exception {
        load(r -> { });
        // The batch bill records the first and last generated numbers, MO-P1-001 and MO-P1-002.
        // The job log is found by the two numbers joined with a hyphen. Each of its two rows
        // points at a new order in status "A" whose first row carries customer 201 and body 401.
        OperationResult result = run("batchcreate", "pom_mroorderbatchcreate", 2301L);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject bill = get("pom_mroorderbatchcreate", 2301L);
        assertEquals("MO-P1-001", bill.getString("ordernofrom"));
        assertEquals("MO-P1-002", bill.getString("ordernoto"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("pom_mrobatchjoblog", "id",
                new QFilter[] {new QFilter("billno", "=", "MO-P1-001-MO-P1-002")});
        assertEquals(2, log.getDynamicObjectCollection("entryentity").size());
        for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
            DynamicObject order = get("pom_mroorder", row.getLong("orderid"));
            assertEquals("A", order.getString("billstatus"));
            DynamicObject orderRow = order.getDynamicObjectCollection("treeentryentity").get(0);
            assertEquals(201L, orderRow.getDynamicObject("customer").getPkValue());
            assertEquals(401L, orderRow.getDynamicObject("materielmtc").getPkValue());
        }
    }

    @Test
    void workEndClosesTaskReportsAndRefusesCancelledBill() throws Exception {
        load(r -> { });
        // Work end on trades 2401 and 2402 succeeds. Trade 2401 becomes "C" with finisher 1, and
        // daily plan 2501 becomes "C". The first report row of the plan's first operation is
        // marked reported, with work-hour unit 10 and positive actual hours. Exactly one daily
        // report refers to plan 2501.
        OperationResult result = run("workend", "pom_coordinationtrade", 2401L, 2402L);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject trade = get("pom_coordinationtrade", 2401L);
        assertEquals("C", trade.getString("businessstatus"));
        assertEquals(1L, trade.getDynamicObject("finisher").getPkValue());
        DynamicObject task = get("sfc_dailyplan", 2501L);
        assertEquals("C", task.getString("taskstatus"));
        DynamicObject report = task.getDynamicObjectCollection("oprentryentity").get(0)
                .getDynamicObjectCollection("repsubentryentity").get(0);
        assertTrue(report.getBoolean("isreported"));
        assertEquals(10L, report.getDynamicObject("workhourunit").getPkValue());
        assertTrue(report.getBigDecimal("actualhour").signum() > 0);
        assertTrue(BusinessDataServiceHelper.load("sfc_dailyreport", "id", new QFilter[] {new QFilter("dailyplan", "=", 2501L)})
                .length == 1);

        // Closing trade 2403 is refused with the single message that CT-3's business status does
        // not allow closing.
        result = run("workclose", "pom_coordinationtrade", 2403L);
        assertEquals(java.util.Arrays.asList("协调子工单CT-3当前业务状态不允许关闭。"), messages(result));
    }

    @Test
    void lockControlSaveCountsTagsAndRemovalNeedsDate() throws Exception {
        // Marks the first tag of the first entry of lock control 2601 as removed. The save then
        // writes "1/3" and a count of 3 on that entry, and 1 as the header's not-removed quantity.
        // A later removetag asks for the removal date of that tag.
        load(r -> rec(r, "pom_mrolockcontrol", 2601L).getJSONArray("entryentity").getJSONObject(0)
                .getJSONArray("subentryentity").getJSONObject(0).put("isremove", true));
        OperationResult result = run("save", "pom_mrolockcontrol", 2601L);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject bill = get("pom_mrolockcontrol", 2601L);
        assertEquals("1/3", bill.getDynamicObjectCollection("entryentity").get(0).getString("tagcdesc"));
        assertEquals(3, bill.getDynamicObjectCollection("entryentity").get(0).getInt("enttagcount"));
        assertEquals(1, bill.getInt("notremoveqty"));

        result = run("removetag", "pom_mrolockcontrol", 2601L);
        assertEquals(java.util.Arrays.asList("第1行第1个挂签已拆除，拆除日期必录。"), messages(result));
    }

    @Test
    void circuitBreakerUpdateWritesCardsAndResetsRows() throws Exception {
        load(r -> { });
        // Saving update 2701 writes breaker "CB1" with order ids "2001" into work card 1101. It
        // also sets the update's first row to source type "B" with its modify flag cleared.
        OperationResult result = run("save", "pom_mrocbupdate", 2701L);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject breaker = get("mpdm_mrocardroute", 1101L).getDynamicObjectCollection("cbentry").get(0);
        assertEquals("CB1", breaker.getString("cbname"));
        assertEquals("2001", breaker.getString("mroorderids"));
        DynamicObject row = get("pom_mrocbupdate", 2701L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("B", row.getString("srctype"));
        assertFalse(row.getBoolean("ismodify"));
    }

    @Test
    void toolSubmitChecksRows() throws Exception {
        // The unchanged tool bill 2801 submits cleanly. After the edits, the second row gets level
        // 1, material 1301, demand 0 and out 1, with its end day before its start day, and the
        // first row loses its supplier. The six messages must arrive in exactly the listed order.
        load(r -> { });
        assertTrue(run("submit", "pom_mrotool", 2801L).isSuccess());

        load(r -> {
            JSONArray rows = rec(r, "pom_mrotool", 2801L).getJSONArray("stockentry");
            rows.getJSONObject(0).remove("supplierid");
            JSONObject second = rows.getJSONObject(1);
            second.put("entrylevel", 1);
            second.put("materielmasterid", ref("bd_material", 1301L));
            second.put("demandqty", 0);
            second.put("outqty", 1);
            second.put("begintime", "2026-12-19");
            second.put("endtime", "2026-12-18");
        });
        assertEquals(java.util.Arrays.asList("第1行与第2行“优先级”和“替代组”一致，请修改。", "第1行分录货主类型为业务单元，货主必填。",
                "第2行分录需求基本数量不能小于下推工具申请基本数量。", "第2行分录结束使用时间不能小于开始使用时间。",
                "第2行分录开始使用时间不在工作日内", "第1行与第2行“工具件号”和“替代组”一致，请修改。"),
                messages(run("submit", "pom_mrotool", 2801L)));
    }
}
