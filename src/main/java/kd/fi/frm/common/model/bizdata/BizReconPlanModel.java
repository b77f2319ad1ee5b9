/*
 * A reconciliation plan as a run uses it: its id, its data rule and the amount compared.
 */
package kd.fi.frm.common.model.bizdata;

public class BizReconPlanModel {

    private final Long id;

    private final Long ruleId;

    /**
     * The amount compared: openingbalance, debitamount, creditamount or closingbalance, i.e. the
     * columns with the suffix _app (business) and _gl (ledger).
     */
    private final String reconAmountType;

    public BizReconPlanModel(Long id, Long ruleId, String reconAmountType) {
        this.id = id;
        this.ruleId = ruleId;
        this.reconAmountType = reconAmountType;
    }

    public Long getId() {
        return id;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public String getReconAmountType() {
        return reconAmountType;
    }
}
