/*
 * Column layouts of the reconciliation data sets.
 */
package kd.fi.frm.common.model;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class FRMDataSetModel {

    /**
     * The business data layout: rules, currency, assist1_app..assist8_app and the four amounts
     * closingbalance_app, openingbalance_app, debitamount_app, creditamount_app. Every data type
     * has the same layout.
     */
    public static RowMeta getBizRowMeta(String dataType) {
        Field[] fields = new Field[14];
        fields[0] = new Field("rules", DataType.StringType);
        fields[1] = new Field("currency", DataType.LongType);
        for (int i = 1; i <= 8; i++) {
            fields[1 + i] = new Field("assist" + i + "_app", DataType.LongType);
        }
        String[] amounts = {"closingbalance_app", "openingbalance_app", "debitamount_app", "creditamount_app"};
        for (int i = 0; i < amounts.length; i++) {
            fields[10 + i] = new Field(amounts[i], DataType.BigDecimalType);
        }
        return new RowMeta(fields);
    }
}
