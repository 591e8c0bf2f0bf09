/*
 * Audits three MRO orders from the example data and checks the daily-plan logs that result. The
 * old log 91 must be gone, and each order must have exactly one log that matches its number and
 * org, in status "A". Logs in org 100 must carry exactly the numbers DPL-00002 and DPL-00003.
 */
package kd.mmc.pom.opplugin.mro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The first job: auditing MRO orders writes one new daily-plan log per order. */
class MroOrderAuditJobTest {

    @Test
    void auditReplacesOldLogsWithOneNumberedLogPerOrder() throws Exception {
        // This fixture comes from example/data.json, not from the test resources, and is loaded
        // inside the test itself.
        Launcher.load(new String(Files.readAllBytes(Paths.get("example/data.json")), StandardCharsets.UTF_8));

        OperationResult result = OperationServiceHelper.executeOperate("audit", "pom_mroorder",
                new Object[] {11L, 12L, 13L}, null);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(13L, "pom_mroorder").getString("billstatus"));
        // loadSingle gives null here, which shows that the earlier log 91 was deleted by the
        // audit.
        assertNull(BusinessDataServiceHelper.loadSingle(91L, "sfc_dailyplanlog"));
        // Filters logs by the source order id, so the count of 3 means one log for each audited
        // order.
        DynamicObject[] logs = BusinessDataServiceHelper.load("sfc_dailyplanlog", "id",
                new QFilter[] {new QFilter("mroorderid", "in", new Long[] {11L, 12L, 13L})});
        assertEquals(3, logs.length);
        Set<String> numbersInOrg100 = new HashSet<>();
        for (DynamicObject log : logs) {
            DynamicObject order = BusinessDataServiceHelper.loadSingle(log.getLong("mroorderid"), "pom_mroorder");
            assertEquals(order.getString("billno"), log.getString("mroorderno"));
            assertEquals(order.getDynamicObject("org").getPkValue(), log.getDynamicObject("org").getPkValue());
            assertEquals("A", log.getString("billstatus"));
            // Only logs in org 100 are collected. A set is used so that the order in which the
            // numbers were handed out does not matter.
            if (log.getLong("org") == 100L) {
                numbersInOrg100.add(log.getString("billno"));
            }
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("DPL-00002", "DPL-00003")), numbersInOrg100);
    }
}
