/*
 * Runs a reconciliation tab against bills stored in t_test_bizbill and ledger rows built in
 * memory. A data rule with one usable entry and a common filter decide which bills are read. The
 * tests check pass and fail, that a snapshot is saved only on a pass, and the timing rows of a
 * run. They also check the early return when the task is no longer running, the mapping of
 * business assists to ledger ids on other tabs, and a plan detail extension that changes the
 * parameters.
 */
package kd.fi.frm.mservice.impl;

import static kd.fi.frm.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.TestDb;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshot;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshotHelper;

class AbstractReconTabServiceTest {
    private static final long TASK = 501L;
    private static final long ACCT_ORG = 100L;
    private static final long PERIOD = 202603L;
    /**
     * Any tab index other than the account tab's value, which is the one that compares mapped
     * ledger ids.
     */
    private static final int OTHER_TAB = 2;
    private final ReconciliationParamModel paramModel = new ReconciliationParamModel();
    private final BizReconPlanDetailModel detail = new BizReconPlanDetailModel(7L);
    private BizReconPlanModel plan;

    @BeforeEach
    void store() {
        // Every table is emptied before each test, so the counts below start from zero.
        TestDb.clear("t_test_bizbill", "t_frm_task", "t_frm_task_timespent", "t_frm_snapshotresult", "t_frm_recdatarule",
                "t_frm_recdataruleentry", "t_frm_reccommonfilter", "t_frm_reccommonfilterentry", "t_frm_assistmapping");
        // The task starts as 'running'; taskOverReturnsBeforeAnyFetch changes that.
        TestDb.exec("insert into t_frm_task values (?, 'running')", TASK);
        // org, period, customer, amount, status: 1003 is not reconciled, 202602 is another period, -5 and status A fail
        // the data filter
        Object[][] bills = {{1001, PERIOD, 11, 100, "C"}, {1001, PERIOD, 11, 20, "C"}, {1002, PERIOD, 12, 50, "C"}, {1003, PERIOD, 12, 999, "C"},
                {1001, 202602L, 11, 999, "C"}, {1001, PERIOD, 13, -5, "C"}, {1002, PERIOD, 12, 7, "A"}};
        // The expected sums are customer 11 in org 1001 with 100 + 20 = 120, and customer 12 in
        // org 1002 with 50.
        for (int i = 0; i < bills.length; i++) {
            // Each bill gets the constant dept 21, which is the dept:21 that the snapshot shows.
            TestDb.exec("insert into t_test_bizbill values (?, ?, ?, 1, ?, 21, ?, ?)", i, bills[i][0], bills[i][1], bills[i][2], bills[i][3], bills[i][4]);
        }
        // The filter names the bill's period and org fields, with customer and dept as the first
        // and second assist.
        DynamicObject filter = create("frm_rec_common_filter");
        filter.set("period", "period");
        filter.set("bizorg", "org");
        DynamicObject filterRow = filter.getDynamicObjectCollection("entryentity").addNew();
        filterRow.set("basedata0", "customer");
        filterRow.set("basedata1", "dept");
        long filterId = save(filter);
        DynamicObject rule = create("frm_recdatarule");
        ruleEntry(rule, "1", "test_bizbill", filterId, 3L, "0");
        rule.getDynamicObjectCollection("entryentity").get(0).set("datafilter_tag", "amount > 0 and billstatus = 'C'");
        // This entry is disabled, the next has amount type 9 while the detail asks for 3, and the
        // last has data type "2" while the run uses "1". The sums 120 and 50 hold only when the
        // first entry alone is read.
        ruleEntry(rule, "1", "test_bizbill", filterId, 3L, "1");
        ruleEntry(rule, "1", "test_bizbill", filterId, 9L, "0");
        ruleEntry(rule, "2", "test_bizbill", filterId, 3L, "0");
        // The plan has id 30, uses the rule just saved, and compares the closingbalance field.
        plan = new BizReconPlanModel(30L, save(rule), "closingbalance");
        paramModel.setTaskInfo(new TaskInfo(TASK, ACCT_ORG));
        paramModel.setBizOrgIds(new HashSet<>(Set.of(1001L, 1002L)));
        paramModel.setPeriodId(PERIOD);
        paramModel.setDataType("1");
        // Turns on the snapshot write that the pass test reads back.
        paramModel.getBizSnapshotConfig().setSaveSnapshot(true);
        detail.getAmountTypeList().add(3L);
        // Business assist slots are 1 for customer and 2 for dept. Ledger index 0 pairs with the
        // first assist column of the rows that run builds, and index 1 with the second.
        detail.getBizAssistIndexMap().put("customer", 1);
        detail.getBizAssistIndexMap().put("dept", 2);
        detail.getGlAssistIndexMap().put("customer", 0);
    }

    /** Runs the tab on ledger rows of currency 1: assist 1, assist 2, closing balance. */
    private TestReconTabService run(int tabIndex, long... glRows) {
        // Thirteen columns, all of ObjectType, named as the ledger data set the service expects.
        Field[] fields = Arrays.stream(("currency,assist1_gl,assist2_gl,assist3_gl,assist4_gl,assist5_gl,assist6_gl,assist7_gl,assist8_gl,"
                + "openingbalance_gl,debitamount_gl,creditamount_gl,closingbalance_gl").split(","))
                .map(name -> new Field(name, DataType.ObjectType)).toArray(Field[]::new);
        DataSetBuilder gl = Algo.create("gl").createDataSetBuilder(new RowMeta(fields));
        // glRows comes in triples (first assist, second assist, closing balance), so its length
        // must be a multiple of 3.
        for (int i = 0; i < glRows.length; i += 3) {
            // Currency is 1, the other assist slots are 0 and opening, debit and credit are null;
            // only the closing balance is compared.
            gl.append(new Object[] {1L, glRows[i], glRows[i + 1], 0L, 0L, 0L, 0L, 0L, 0L, null, null, null, BigDecimal.valueOf(glRows[i + 2])});
        }
        TestReconTabService service = new TestReconTabService(paramModel, plan, detail, tabIndex, gl.build());
        // The rule is loaded again from storage by id, so the entries saved in store() are what
        // the service reads.
        service.execute(plan, ACCT_ORG, "ap", load("frm_recdatarule", plan.getRuleId()), paramModel.getTaskInfo(), false, new HashMap<>());
        return service;
    }

    @Test
    void agreeingAmountsPassAndKeepTheBusinessRowsAsASnapshot() {
        detail.getGlAssistIndexMap().put("dept", 1);
        // The ledger's 120 and 50 match the bill sums, so the tab passes.
        assertEquals(ReconcilationResultEnum.Pass, run(AssistTypeEnum.Acct.getValue(), 11, 21, 120, 12, 21, 50).getReconCode());
        long snapshotId = BizPeriodSnapshotHelper.getSnapshotService().checkOrGetCurPeriodSnapshot(7L, ACCT_ORG, PERIOD, Set.of(1001L, 1002L)).get();
        BizPeriodSnapshot snapshot = BizPeriodSnapshotHelper.getSnapshotService().getSnapshotById(snapshotId);
        // The assist info ends with a comma, which is why "=" follows ",".
        assertEquals(Set.of("customer:11,dept:21,=120", "customer:12,dept:21,=50"), snapshot.getDetails().stream()
                .map(d -> d.getAssistInfo() + "=" + d.getEndBalance().stripTrailingZeros().toPlainString()).collect(Collectors.toSet()));
        // Each of the five stages records one timing row for detail 7.
        assertEquals(5, count("t_frm_task_timespent where fid = ? and fdetailid = 7 and fstage in "
                + "('deal_assist', 'custom_param', 'build_rule', 'query_gl', 'compare')", TASK));
    }

    @Test
    void differingAmountFailsAndKeepsNoSnapshot() {
        detail.getGlAssistIndexMap().put("dept", 1);
        // 49 against the bills' 50 makes the tab fail, and nothing is written to the snapshot
        // table.
        assertEquals(ReconcilationResultEnum.fail, run(AssistTypeEnum.Acct.getValue(), 11, 21, 120, 12, 21, 49).getReconCode());
        assertEquals(0, count("t_frm_snapshotresult"));
    }

    @Test
    void taskOverReturnsBeforeAnyFetch() {
        // With the task no longer running, the service returns Pass at once. It does not query the
        // ledger and writes no timing rows.
        TestDb.exec("update t_frm_task set fstatus = 'cancelled'");
        TestReconTabService service = run(AssistTypeEnum.Acct.getValue(), 11, 21, 1);
        assertEquals(ReconcilationResultEnum.Pass, service.getReconCode());
        assertFalse(service.glQueried);
        assertEquals(0, count("t_frm_task_timespent"));
    }

    @Test
    void otherTabsCompareLedgerIdsMappedFromBusinessAssists() {
        // no mapping configured for costcenter: the one this org set is used
        BizAssistDataMappingTest.saveMapping("costcenter", ACCT_ORG, new String[] {"dept"}, "21=701");
        detail.getGlAssistIndexMap().put("costcenter", 1);
        // On the other tab, dept 21 maps to ledger id 701 and matches. The account tab compares
        // the raw 21 with 701 and fails.
        assertEquals(ReconcilationResultEnum.Pass, run(OTHER_TAB, 11, 701, 120, 12, 701, 50).getReconCode());
        assertEquals(ReconcilationResultEnum.fail, run(AssistTypeEnum.Acct.getValue(), 11, 701, 120, 12, 701, 50).getReconCode());
    }

    /** A customer's extension that narrows the run to business org 1001. */
    public static class OnlyOrg1001 extends AbstractCustomParamService {
        @Override
        public void paramConversion(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel, Long orgId) {
            paramModel.setBizOrgIds(new HashSet<>(Set.of(1001L)));
        }
    }

    @Test
    void thePlanDetailsExtensionChangesTheParametersBeforeTheFetch() {
        detail.getGlAssistIndexMap().put("dept", 1);
        detail.setCustomParamService(OnlyOrg1001.class.getName());
        // With only org 1001 left, the bills sum to 120 and match the single ledger row; org
        // 1002's 50 would have had no ledger row.
        assertEquals(ReconcilationResultEnum.Pass, run(AssistTypeEnum.Acct.getValue(), 11, 21, 120).getReconCode());
    }
}
