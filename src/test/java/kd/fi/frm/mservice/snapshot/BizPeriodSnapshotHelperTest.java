/*
 * Checks the round trip from a business data set to a BizPeriodSnapshot, with org, period and plan
 * detail taken from the models, and on to a snapshot data set row.
 */
package kd.fi.frm.mservice.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.task.TaskInfo;

class BizPeriodSnapshotHelperTest {

    @Test
    void snapshotRowsKeepCurrencyAssistsAndTheEndBalanceAsClosingBalance() {
        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        // The second TaskInfo value surfaces as the snapshot's accounting org, 100.
        paramModel.setTaskInfo(new TaskInfo(1L, 100L));
        paramModel.setPeriodId(202603L);
        paramModel.setDataType("1");
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel(5L);
        detail.getBizAssistIndexMap().put("customer", 1);
        detail.getBizAssistIndexMap().put("dept", 3);
        // Customer resolves to this row's 11 and dept to a value shown as dept:0; 120.5 becomes
        // the end balance, and the trailing ones appear in none of the asserted amounts.
        DataSet bizData = Algo.create("biz").createDataSetBuilder(FRMDataSetModel.getBizRowMeta("1"))
                .append(new Object[] {"1", 2L, 11L, 99L, null, 0L, 0L, 0L, 0L, 0L, new BigDecimal("120.5"), BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE})
                .build();

        BizPeriodSnapshot snapshot = BizPeriodSnapshotHelper.convertDataSetToSnapshot(bizData, paramModel, detail);
        assertEquals(100L, snapshot.getAcctOrgId());
        assertEquals(202603L, snapshot.getPeriodId());
        assertEquals(5L, snapshot.getPlanDetailId());
        // Assist info is name:value pairs, each ended by a comma.
        assertEquals("customer:11,dept:0,", snapshot.getDetails().get(0).getAssistInfo());

        Row row = BizPeriodSnapshotHelper.buildSnapDataSet(paramModel, snapshot, detail.getBizAssistIndexMap()).next();
        assertEquals(2L, row.getLong("currency"));
        assertEquals(11L, row.getLong("assist1_app"));
        assertEquals(0L, row.getLong("assist2_app"));
        assertEquals(0L, row.getLong("assist3_app"));
        // Only the end balance 120.5 is carried into the built row, as closingbalance_app;
        // opening, debit and credit amounts are zero.
        assertEquals(new BigDecimal("120.5"), row.getBigDecimal("closingbalance_app"));
        for (String amount : new String[] {"openingbalance_app", "debitamount_app", "creditamount_app"}) {
            assertEquals(BigDecimal.ZERO, row.getBigDecimal(amount));
        }
    }
}
