/*
 * Runs the group engine over bills and vouchers paired by groupidx, and records each handler call
 * as "bills|vouchers" text. Rows with a null groupidx are handed over alone before any group,
 * bills before vouchers. Groups then come in index order with both sides together, and a side with
 * no rows in a group is empty. A voucher group is collapsed to one row per voucher. The handler's
 * boolean result decides whether the run goes on.
 */
package kd.fi.frm.mservice.datamatch;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class CollectionCompGroupEngineTest {

    private static DataSet bills() {
        DataSetBuilder builder = Algo.create("bills").createDataSetBuilder(new RowMeta(new Field[] {
                new Field("billno", DataType.StringType), new Field("groupidx", DataType.IntegerType)}));
        // B5's group 5 is above maxGroupIndex 3, and the expected paired run has no call for it.
        builder.append(new Object[] {"B0", null}).append(new Object[] {"B1", 1}).append(new Object[] {"B2a", 2});
        return builder.append(new Object[] {"B5", 5}).append(new Object[] {"B2b", 2}).build();
    }

    private static DataSet vouchers() {
        DataSetBuilder builder = Algo.create("vouchers").createDataSetBuilder(new RowMeta(new Field[] {
                new Field("id", DataType.LongType), new Field("rptvchid", DataType.LongType), new Field("rptvchno", DataType.StringType),
                new Field("account", DataType.StringType), new Field("debit", DataType.BigDecimalType),
                new Field("credit", DataType.BigDecimalType), new Field("groupidx", DataType.IntegerType)}));
        builder.append(new Object[] {9L, 99L, "V0", "1001", BigDecimal.ONE, BigDecimal.ZERO, null});
        // V1's three rows collapse to one: accounts 1001 and 1002 are joined, and debits 10 + 5 +
        // 2 give 17.
        builder.append(new Object[] {10L, 100L, "V1", "1001", new BigDecimal("10"), BigDecimal.ZERO, 1});
        builder.append(new Object[] {10L, 100L, "V1", "1002", new BigDecimal("5"), BigDecimal.ZERO, 1});
        builder.append(new Object[] {10L, 100L, "V1", "1001", new BigDecimal("2"), BigDecimal.ZERO, 1});
        builder.append(new Object[] {11L, 101L, "V2", "2001", BigDecimal.ZERO, new BigDecimal("7"), 2});
        // Group 3 has no bill, so V3 is expected on its own as "|V3:2002:0/3".
        builder.append(new Object[] {12L, 102L, "V3", "2002", BigDecimal.ZERO, new BigDecimal("3"), 3});
        return builder.build();
    }

    private static String describe(List<Row> bills, List<Row> vouchers) {
        return bills.stream().map(row -> row.getString("billno")).collect(Collectors.joining(",")) + "|"
                + vouchers.stream().map(row -> row.getString("rptvchno") + ":" + row.getString("account") + ":"
                + row.getBigDecimal("debit").stripTrailingZeros().toPlainString() + "/"
                + row.getBigDecimal("credit").stripTrailingZeros().toPlainString()).collect(Collectors.joining(","));
    }

    private static List<String> run(DataSet left, DataSet right, boolean continueAfterFirst) {
        List<String> calls = new ArrayList<>();
        // calls.add on an ArrayList returns true, so each call returns continueAfterFirst; with
        // false, the first call stops the run.
        CollectionCompGroupEngine.getRowService().data(left, right).compareField("groupidx").maxGroupIndex(3)
                .groupDataHandler((bills, vouchers) -> calls.add(describe(bills, vouchers)) && continueAfterFirst).start();
        return calls;
    }

    @Test
    void ungroupedRowsAloneThenGroupsInOrderWithVouchersCollapsed() {
        assertEquals(List.of("B0|", "|V0:1001:1/0", "B1|V1:1001,1002:17/0", "B2a,B2b|V2:2001:0/7", "|V3:2002:0/3"),
                run(bills(), vouchers(), true));
    }

    @Test
    void handlerStopsTheRunWhileRowsComeAlone() {
        // The first call is B0 alone, and returning false ends the run there.
        assertEquals(List.of("B0|"), run(bills(), vouchers(), false));
    }

    @Test
    void missingSideHandsEveryRowOfTheOtherAlone() {
        // With no right side, every bill comes alone in input order, B5 included, so the group
        // limit does not apply.
        assertEquals(List.of("B0|", "B1|", "B2a|", "B5|", "B2b|"), run(bills(), null, true));
        // Six calls means one per voucher row, so V1's three rows are not collapsed when the other
        // side is missing.
        assertEquals(6, run(null, vouchers(), true).size());
    }
}
