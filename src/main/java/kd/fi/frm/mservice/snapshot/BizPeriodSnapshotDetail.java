/*
 * Serializable record of one snapshot balance line, holding a currency id, an ending balance and
 * the assist dimensions packed into one string.
 */
package kd.fi.frm.mservice.snapshot;

import java.io.Serializable;
import java.math.BigDecimal;

public class BizPeriodSnapshotDetail implements Serializable {

    private static final long serialVersionUID = 1791507767177641039L;

    private Long currencyId;

    private BigDecimal endBalance;

    /**
     * Written by convertDataSetToSnapshot as "key:id," pairs with a trailing comma and 0 for null
     * ids, and unpacked again by buildSnapDataSet.
     */
    private String assistInfo;

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getEndBalance() {
        return endBalance;
    }

    public void setEndBalance(BigDecimal endBalance) {
        this.endBalance = endBalance;
    }

    public String getAssistInfo() {
        return assistInfo;
    }

    public void setAssistInfo(String assistInfo) {
        this.assistInfo = assistInfo;
    }
}
