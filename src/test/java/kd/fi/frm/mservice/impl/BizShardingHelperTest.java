/*
 * Tests the sharding helpers. A sharding parameter is built only for the cal app, and config rows
 * are read per app. Calls to another app's sharding service go through the dispatch helper, and
 * their results are merged by bill type. Bill types whose call throws, returns status "E" or has
 * no config are left out.
 */
package kd.fi.frm.mservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.frm.TestDb;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.mservice.model.BizShardingCfg;

class BizShardingHelperTest {

    /** Another app's sharding service: answers per bill type, fails for "broken". */
    public static class ShardingService {
        public Map<String, Object> shardingInfo(List<Map<String, Object>> params) {
            // Only the first parameter map is read; its bill type picks the answer.
            String billType = (String) params.get(0).get("billtype");
            if ("broken".equals(billType)) {
                throw new IllegalStateException("service down");
            }
            Map<String, Object> result = new HashMap<>();
            // "E" marks a rejected answer, and "S" a successful one for every other bill type.
            result.put("status", "rejected".equals(billType) ? "E" : "S");
            // Each answer maps the bill type to a rule name and one filter, bizdate greater or
            // equal to the given period.
            result.put("resultdata", Map.of(billType, new Object[] {"rule_" + billType,
                    new Object[] {new Object[] {"bizdate", FilterType.greater_equals, params.get(0).get("writeoffperiodid")}}}));
            return result;
        }
    }

    @Test
    void shardingParamIsFilledForCalOnly() {
        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        paramModel.setBizOrgIds(Set.of(1L));
        paramModel.setPeriodId(202603L);
        // "CaL" is still taken as cal, so the app is matched regardless of case. The parameter
        // lists the business orgs as accountids.
        Map<String, Object> param = BizShardingHelper.getShardingParam(paramModel, "CaL", "cal_costrecord", "bookdate");
        assertEquals(Map.of("accountids", List.of(1L), "writeoffperiodid", 202603L, "billtype", "cal_costrecord", "fieldname", "bookdate"), param);
        // For any other app, such as ap, the parameter is empty.
        assertTrue(BizShardingHelper.getShardingParam(paramModel, "ap", "ap_bill", "bookdate").isEmpty());
    }

    @Test
    void shardingCfgReadsTheRowsOfOneApp() {
        TestDb.clear("t_frm_shardingconfig");
        // The columns run id, app, cloud, bill type, service and method, as the joined assertion
        // below reads them back.
        TestDb.exec("insert into t_frm_shardingconfig values (1, 'cal', 'fi', 'cal_costrecord', 'CalShardingService', 'getInfo')");
        TestDb.exec("insert into t_frm_shardingconfig values (2, 'ap', 'fi', 'ap_bill', 'ApShardingService', 'getInfo')");
        Map<String, BizShardingCfg> cfgs = BizShardingHelper.getShardingCfg("cal");
        assertEquals(Set.of("cal_costrecord"), cfgs.keySet());
        BizShardingCfg cfg = cfgs.get("cal_costrecord");
        assertEquals("fi/cal/CalShardingService/getInfo", String.join("/", cfg.getCloudNumber(), cfg.getAppNumber(), cfg.getServiceName(), cfg.getMethodName()));
        // An app with no rows gives an empty map.
        assertTrue(BizShardingHelper.getShardingCfg("gl").isEmpty());
    }

    @Test
    void shardingInfoMergesSuccessfulResultsAndSkipsFailingCalls() {
        // Registers the test service under fi/cal/ShardingService, which is where every config
        // below points.
        DispatchServiceHelper.register("fi", "cal", "ShardingService", new ShardingService());
        Map<String, List<Map<String, Object>>> params = new HashMap<>();
        Map<String, BizShardingCfg> cfgs = new HashMap<>();
        for (String billType : new String[] {"bill_a", "bill_b", "broken", "rejected", "unconfigured"}) {
            params.put(billType, List.of(Map.of("billtype", billType, "writeoffperiodid", 202603L)));
            // "unconfigured" gets parameters but no config, so no call is made for it.
            if (!"unconfigured".equals(billType)) {
                cfgs.put(billType, new BizShardingCfg("fi", "cal", "ShardingService", "shardingInfo", billType));
            }
        }
        Map<String, Object> info = BizShardingHelper.getShardingInfo(params, cfgs);
        // broken throws, rejected answers "E" and unconfigured has no config, so only bill_a and
        // bill_b remain.
        assertEquals(Set.of("bill_a", "bill_b"), info.keySet());
        assertEquals("rule_bill_a", ((Object[]) info.get("bill_a"))[0]);
        // Without parameters nothing is called, even though configs exist.
        assertTrue(BizShardingHelper.getShardingInfo(new HashMap<>(), cfgs).isEmpty());
    }
}
