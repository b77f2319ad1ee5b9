/*
 * Test double of AbstractReconTabService with a fixed tab index and preset ledger data;
 * getGlAmount sets glQueried so a test can see whether ledger amounts were requested.
 */
package kd.fi.frm.mservice.impl;

import kd.bos.algo.DataSet;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

/** A plan tab as a caller writes it: its index and the ledger data it was given. */
class TestReconTabService extends AbstractReconTabService {
    private final int tabIndex;
    private final DataSet glData;
    boolean glQueried;

    TestReconTabService(ReconciliationParamModel paramModel, BizReconPlanModel planModel, BizReconPlanDetailModel planDetailModel,
                        int tabIndex, DataSet glData) {
        super(paramModel, planModel, planDetailModel);
        this.tabIndex = tabIndex;
        this.glData = glData;
    }

    @Override
    protected int getReconTabIndex() {
        return tabIndex;
    }

    @Override
    public DataSet getGlAmount() {
        glQueried = true;
        // Returns the same object on each call, so with a single-use data set only the first
        // reader can iterate it.
        return glData;
    }
}
