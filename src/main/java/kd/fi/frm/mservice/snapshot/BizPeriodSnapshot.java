/*
 * A business period snapshot: the balances of one plan detail for an accounting org, period and
 * set of business orgs, with the plan, data rule and app it was taken for.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BizPeriodSnapshot {

    private Long acctOrgId;

    private Long periodId;

    private Long planId;

    private Long planDetailId;

    private Long ruleId;

    private String appId;

    /**
     * Business orgs of the snapshot; empty when the plan is one-to-many.
     */
    private Set<Long> bizOrgIds = new HashSet<>();

    private List<BizPeriodSnapshotDetail> details;

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public Long getPlanDetailId() {
        return planDetailId;
    }

    public void setPlanDetailId(Long planDetailId) {
        this.planDetailId = planDetailId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    public List<BizPeriodSnapshotDetail> getDetails() {
        return details;
    }

    public void setDetails(List<BizPeriodSnapshotDetail> details) {
        this.details = details;
    }
}
