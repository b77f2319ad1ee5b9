/*
 * Parameters of one reconciliation run: the task, the business orgs and period reconciled, the data
 * type, the snapshot settings and the data-set logger.
 */
package kd.fi.frm.common.model;

import java.util.HashSet;
import java.util.Set;

import kd.fi.frm.common.task.TaskInfo;

public class ReconciliationParamModel {

    private TaskInfo taskInfo;

    private Set<Long> bizOrgIds = new HashSet<>();

    private Long periodId;

    /**
     * Data type of the run, one of BizDataTypeEnum's values; only rule entries of this type are read.
     */
    private String dataType;

    private BizSnapshotConfig bizSnapshotConfig = new BizSnapshotConfig();

    private FrmLogger frmLogger = new FrmLogger();

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public BizSnapshotConfig getBizSnapshotConfig() {
        return bizSnapshotConfig;
    }

    public FrmLogger getFrmLogger() {
        return frmLogger;
    }
}
