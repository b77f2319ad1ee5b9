/*
 * What the business data query of one data rule entry needs: the business entity, its fields and
 * the compared column that receives the amount.
 */
package kd.fi.frm.common.model.bizdata;

public class BizDataParam {

    /**
     * Id of the data rule entry, kept in the business data's rules column.
     */
    private Long ruleEntryId;

    /**
     * Number of the business entity.
     */
    private String bizObj;

    private String orgField;

    private String periodField;

    /**
     * Business fields of assists 1 to 8; null where an assist is not used.
     */
    private String[] assistFields = new String[8];

    private String amountField;

    /**
     * Filter expression over the queried fields, or empty.
     */
    private String dataFilter;

    /**
     * The business data column that receives the amount, e.g. closingbalance_app.
     */
    private String amountColumn;

    public Long getRuleEntryId() {
        return ruleEntryId;
    }

    public void setRuleEntryId(Long ruleEntryId) {
        this.ruleEntryId = ruleEntryId;
    }

    public String getBizObj() {
        return bizObj;
    }

    public void setBizObj(String bizObj) {
        this.bizObj = bizObj;
    }

    public String getOrgField() {
        return orgField;
    }

    public void setOrgField(String orgField) {
        this.orgField = orgField;
    }

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public String[] getAssistFields() {
        return assistFields;
    }

    public String getAmountField() {
        return amountField;
    }

    public void setAmountField(String amountField) {
        this.amountField = amountField;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(String dataFilter) {
        this.dataFilter = dataFilter;
    }

    public String getAmountColumn() {
        return amountColumn;
    }

    public void setAmountColumn(String amountColumn) {
        this.amountColumn = amountColumn;
    }
}
