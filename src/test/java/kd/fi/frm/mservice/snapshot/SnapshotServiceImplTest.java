/*
 * Tests ISnapshotService's storage and lookup of snapshots: a header in t_frm_snapshotresult with
 * business-org and per-currency detail rows, and the queries by plan, plan detail, period, org set
 * and rule. The asserts show the status as 0 after save, 1 after enabling and 2 after disabling.
 * The save helper stores a snapshot for plan 10, accounting org 100 and rule 20 with two details
 * and returns its header id. state packs status, reason and modifier into one string, so each
 * check is a single comparison.
 */
package kd.fi.frm.mservice.snapshot;

import static kd.fi.frm.TestDb.count;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.fi.frm.TestDb;
import kd.fi.frm.mservice.FrmServiceFactory;

class SnapshotServiceImplTest {
    private static final long PLAN = 10L;
    private static final long ACCT_ORG = 100L;
    private final ISnapshotService service = FrmServiceFactory.getService(ISnapshotService.class);

    @BeforeEach
    void clear() {
        TestDb.clear("t_frm_snapshotresult", "t_frm_snapshotorgentry", "t_frm_snapshotbizentry", "t_frm_reconscheme");
        RequestContext.get().setCurrUserId(7L);
    }

    private long save(long planDetailId, long periodId, Set<Long> bizOrgIds, String appId) {
        BizPeriodSnapshot snapshot = new BizPeriodSnapshot();
        snapshot.setAcctOrgId(ACCT_ORG);
        snapshot.setPeriodId(periodId);
        snapshot.setPlanId(PLAN);
        snapshot.setPlanDetailId(planDetailId);
        snapshot.setRuleId(20L);
        snapshot.setAppId(appId);
        snapshot.setBizOrgIds(bizOrgIds);
        BizPeriodSnapshotDetail first = new BizPeriodSnapshotDetail();
        first.setCurrencyId(1L);
        first.setEndBalance(new BigDecimal("12.5"));
        first.setAssistInfo("customer:11,");
        BizPeriodSnapshotDetail second = new BizPeriodSnapshotDetail();
        second.setCurrencyId(2L);
        second.setEndBalance(BigDecimal.ONE);
        snapshot.setDetails(List.of(first, second));
        service.saveSnapshot(snapshot, "");
        // Takes the newest header as the one just saved, so it relies on each save getting a
        // larger fid than those before.
        return TestDb.query("select max(fid) id from t_frm_snapshotresult").next().getLong("id");
    }

    private long save(long planDetailId, long periodId, Set<Long> bizOrgIds) {
        return save(planDetailId, periodId, bizOrgIds, "ap");
    }

    /** status/reason/modifier of a snapshot */
    private static String state(long id) {
        Row row = TestDb.query("select fstatus, freason, fmodifierid, fmodifytime from t_frm_snapshotresult where fid = ?", id).next();
        // For example "2/6/7/t" is status 2, reason 6, modifier 7 with a modify time set; unset
        // columns print as null.
        return row.getString("fstatus") + "/" + row.getString("freason") + "/" + row.getString("fmodifierid") + (row.get("fmodifytime") == null ? "" : "/t");
    }

    @Test
    void saveStoresATempSnapshotAndDisablesTheSameScopeFromItsPeriodOn() {
        long january = save(1L, 202601L, Set.of(1L, 2L));
        long march = save(1L, 202603L, Set.of(1L, 2L));
        long otherOrgs = save(1L, 202603L, Set.of(3L));
        // February is saved last, with the same org set as January and March in another order;
        // this disables March, the later period, with reason 6, but not January or the snapshot of
        // other orgs.
        long february = save(1L, 202602L, Set.of(2L, 1L));
        Row header = TestDb.query("select * from t_frm_snapshotresult where fid = ?", february).next();
        // The new header holds status 0, org 100, period 202602, plan 10, detail 1, rule 20, app
        // ap and creator 7.
        assertEquals("0/100/202602/10/1/20/ap/7", String.join("/", header.getString("fstatus"), header.getString("forgid"),
                header.getString("fperiodid"), header.getString("freconschemeid"), header.getString("fplandetailid"),
                header.getString("fruleid"), header.getString("fbizappid"), header.getString("fcreatorid")));
        assertNotNull(header.get("fcreatetime"));
        assertEquals(2, count("t_frm_snapshotorgentry where fid = ? and fbizorgid in (1, 2)", february));
        // Details keep list order as fseq 1 and 2, the end balance is stored in fappend, and a
        // missing assist info stays null.
        assertEquals(2, count("t_frm_snapshotbizentry where fid = ? and (fseq = 1 and fcurrencyid = 1 and fappend = 12.5 "
                + "and fassistinfo = 'customer:11,' or fseq = 2 and fcurrencyid = 2 and fappend = 1 and fassistinfo is null)", february));
        assertEquals("2/6/7/t", state(march));
        assertEquals("0/null/null", state(january));
        assertEquals("0/null/null", state(otherOrgs));
    }

    @Test
    void aFailedSaveThrowsAndKeepsTheSnapshotsItWouldDisable() {
        long march = save(1L, 202603L, Set.of(1L));
        // A 51-character app id makes the save throw; March stays status 0 and no header is added,
        // so the disabling and the insert fail together.
        assertThrows(RuntimeException.class, () -> save(1L, 202602L, Set.of(1L), "x".repeat(51)));
        assertEquals("0/null/null", state(march));
        assertEquals(1, count("t_frm_snapshotresult"));
    }

    @Test
    void readsSnapshotsOfThePreviousOrCurrentPeriod() {
        long march = save(1L, 202603L, Set.of(1L, 2L));
        long otherOrgs = save(2L, 202603L, Set.of(3L));
        // Nothing is found before the snapshots are enabled.
        assertNull(service.queryAvailableSnapshotVOByPlan(PLAN, ACCT_ORG, 202604L, Set.of(1L, 2L)));
        service.enableSnapshotByIds(List.of(march, otherOrgs));

        BizPeriodSnapshot snapshot = service.getSnapshotById(march);
        assertEquals(List.of(ACCT_ORG, 202603L, 1L), List.of(snapshot.getAcctOrgId(), snapshot.getPeriodId(), snapshot.getPlanDetailId()));
        assertEquals(2, snapshot.getDetails().size());
        assertEquals(new BigDecimal("12.5"), snapshot.getDetails().get(0).getEndBalance().stripTrailingZeros());
        assertThrows(RuntimeException.class, () -> service.getSnapshotById(-1L));

        // For period 202604, with the org set in any order, March's snapshot is the single pair; a
        // partial org set or the snapshot's own period gives null.
        PlanSnapshotVO vo = service.queryAvailableSnapshotVOByPlan(PLAN, ACCT_ORG, 202604L, Set.of(2L, 1L));
        assertEquals(1, vo.getPairs().size());
        assertEquals(march, vo.getPairs().get(0).getSnapshotId());
        assertNull(service.queryAvailableSnapshotVOByPlan(PLAN, ACCT_ORG, 202604L, Set.of(1L)));
        assertNull(service.queryAvailableSnapshotVOByPlan(PLAN, ACCT_ORG, 202603L, Set.of(1L, 2L)));
        // With an empty org set the map covers both plan details, from detail id to snapshot id; a
        // period before both snapshots gives an empty map.
        assertEquals(Map.of(1L, march, 2L, otherOrgs), BizPeriodSnapshotHelper.querySnapshotIdMapByPlan(ACCT_ORG, Set.of(), 202604L, PLAN));
        assertEquals(Map.of(), BizPeriodSnapshotHelper.querySnapshotIdMapByPlan(ACCT_ORG, Set.of(), 202401L, PLAN));

        // The previous-period lookup at 202604 and the current-period lookup at 202603 both find
        // March; the current-period lookup finds nothing at 202604.
        assertEquals(Optional.of(march), service.checkOrGetPrePeriodSnapshot(1L, ACCT_ORG, 202604L, Set.of(1L, 2L)));
        assertEquals(Optional.of(march), service.checkOrGetCurPeriodSnapshot(1L, ACCT_ORG, 202603L, Set.of()));
        assertEquals(Optional.empty(), service.checkOrGetCurPeriodSnapshot(1L, ACCT_ORG, 202604L, Set.of(1L, 2L)));
        Tuple<Set<Long>, Set<Long>> planAndDetails = service.querySnapshotPlanAndPlanDetail(Set.of(PLAN));
        assertEquals(Set.of(PLAN), planAndDetails.item1);
        assertEquals(Set.of(1L, 2L), planAndDetails.item2);

        // A plan row linking plan 10 to config 20 is added before querying snapshots by rule id;
        // the unknown rule 21 gets no key.
        TestDb.exec("insert into t_frm_reconscheme (fid, freconconfigid) values (?, 20)", PLAN);
        assertEquals(Map.of(20L, Set.of(march, otherOrgs)), service.querySnapshotByRuleId(Set.of(20L, 21L)));
        assertEquals(Map.of(), service.querySnapshotByRuleId(Set.of(21L)));
        assertTrue(service.existSnapshot());
        TestDb.clear("t_frm_snapshotresult");
        assertFalse(service.existSnapshot());
    }

    @Test
    void enablesAndDisablesSnapshotsWithReasonAndModifier() {
        long first = save(1L, 202603L, Set.of(1L));
        long second = save(2L, 202603L, Set.of(1L));
        long otherOrgs = save(1L, 202603L, Set.of(2L));
        long later = save(3L, 202605L, Set.of(2L));
        save(5L, 202602L, Set.of(2L));
        save(4L, 202603L, Set.of(2L), "ar");
        // Of the six snapshots, only details 1 and 2 in 202603 with org set {1} are to be enabled;
        // enabling sets status 1, a blank reason, modifier 7 and a modify time.
        assertEquals(Set.of(first, second), service.querySnapshotIdToEnableByBizOrgIds(PLAN, ACCT_ORG, 202603L, Set.of(1L)));
        service.enableSnapshotByIds(List.of(first, second));
        assertEquals("1/ /7/t", state(first));

        // For business org 2 and app ap, snapshots from 202603 on are returned, leaving out 202602
        // and app ar; a null period gives an empty list.
        assertEquals(Set.of(otherOrgs, later), Set.copyOf(service.querySnapshotIdToDisable(2L, "ap", 202603L)));
        assertEquals(List.of(), service.querySnapshotIdToDisable(2L, "ap", null));
        // Disabling by plan detail 2 touches only second, with reason 2 for PLAN_MODIFY.
        service.disableSnapshotByPlanDetailIds(Set.of(2L), DisableReasonEnum.PLAN_MODIFY);
        assertEquals("2/2/7/t", state(second));
        assertEquals("1/ /7/t", state(first));
        RequestContext.get().setCurrUserId(8L);
        // Under user 8, API disabling gives reason 5 and modifier 8.
        service.disableSnapshotById(List.of(first), DisableReasonEnum.API);
        assertEquals("2/5/8/t", state(first));
        // Disabling the whole plan gives otherOrgs reason 3, while first, already disabled, keeps
        // reason 5.
        service.disableSnapshotByPlanIds(Set.of(PLAN), DisableReasonEnum.RULE_MODIFY);
        assertEquals("2/3/8/t", state(otherOrgs));
        assertEquals("2/5/8/t", state(first));
    }
}
