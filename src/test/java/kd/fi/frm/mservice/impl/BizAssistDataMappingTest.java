/*
 * Checks how business rows become rows of 22 fields for the ledger side. Each ledger assist slot
 * is filled either straight from a business assist or through a saved assist mapping. Rows that
 * end up with the same ledger values merge, joining their rules and summing their balances.
 */
package kd.fi.frm.mservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.task.TaskInfo;

class BizAssistDataMappingTest {

    /** Saves an assist mapping of the business dimensions, in that order, with "values=ledger id" rows. */
    static long saveMapping(String glDim, long orgId, String[] bizDims, String... rows) {
        // The values before "=" are the business values, comma-joined in the order of bizDims:
        // "31,21=501" maps project 31 with dept 21 to ledger id 501.
        DynamicObject mapping = (DynamicObject) MetadataServiceHelper.getDataEntityType("frm_assist_mapping").createInstance();
        mapping.set("gldim", glDim);
        mapping.set("org", orgId);
        for (String bizDim : bizDims) {
            mapping.getDynamicObjectCollection("bizdimentry").addNew().set("bizdim", bizDim);
        }
        for (String row : rows) {
            DynamicObject data = mapping.getDynamicObjectCollection("dataentry").addNew();
            data.set("bizvalue", row.split("=")[0]);
            data.set("glvalue", Long.parseLong(row.split("=")[1]));
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        return mapping.getLong("id");
    }

    static DataSet bizRows(Object[]... rows) {
        // Rows follow the business row layout for data type "1".
        DataSetBuilder builder = Algo.create("biz").createDataSetBuilder(FRMDataSetModel.getBizRowMeta("1"));
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }

    /** A business row: rules, customer, dept, project and the closing balance. */
    private static Object[] row(String rules, long customer, long dept, long project, String closing) {
        return new Object[] {rules, 1L, customer, dept, project, null, null, null, null, null,
                new BigDecimal(closing), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
    }

    @Test
    void businessAssistsBecomeLedgerSlotsDirectlyOrThroughAMapping() {
        // the mapping lists project before dept; the plan's business order is dept (2), project (3)
        long mappingId = saveMapping("costcenter", 0L, new String[] {"project", "dept"}, "31,21=501", "32,21=501", "31,22=502");
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel(1L);
        detail.getBizAssistIndexMap().put("customer", 1);
        detail.getBizAssistIndexMap().put("dept", 2);
        detail.getBizAssistIndexMap().put("project", 3);
        detail.getGlAssistIndexMap().put("customer", 0);
        detail.getGlAssistIndexMap().put("costcenter", 1);
        detail.getGlAssistIndexMap().put("region", 2);
        detail.getAssistDataMapping().put("costcenter", mappingId);
        // No mapping is saved under this id, and the expected rows show 0 in region's slot.
        detail.getAssistDataMapping().put("region", 987654321L);
        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        paramModel.setTaskInfo(new TaskInfo(1L, 100L));
        // Tab 2, with no plan and no ledger data, since only the mapping step is called.
        DataSet mapped = new TestReconTabService(paramModel, null, detail, 2, null).bizAssistDataMapping(bizRows(
                row("1", 11, 21, 31, "100"), row("2", 11, 21, 32, "50"), row("1", 11, 22, 31, "30"), row("3", 11, 23, 33, "7")));

        // The mapped rows are expected to have 22 fields.
        assertEquals(22, mapped.getRowMeta().getFields().length);
        List<String> rows = new ArrayList<>();
        for (Row r : mapped) {
            rows.add(r.getString("rules") + "|" + r.get("assist1_app") + "," + r.get("assist2_app") + "," + r.get("assist3_app") + "|"
                    + r.get("app_show_assist1") + "|" + r.get("app_show_assist2") + "|" + r.get("app_show_assist3") + "|"
                    + r.getBigDecimal("closingbalance_app").stripTrailingZeros().toPlainString());
        }
        // "31,21" and "32,21" both map to 501 for customer 11, so rules 1 and 2 merge: 100 + 50 =
        // 150, with shown values "21,31;21,32" in the plan's dept-then-project order. "31,22" maps
        // to 502 (30). Dept 23 with project 33 has no mapping row and gets -1, but the row is kept
        // with its 7.
        assertEquals(List.of("3|11,-1,0|11|23,33|null|7", "1,2|11,501,0|11|21,31;21,32|null|150", "1|11,502,0|11|22,31|null|30"), rows);
    }
}
