/*
 * The reconciliation task a run belongs to: the task id and its accounting org.
 */
package kd.fi.frm.common.task;

public class TaskInfo {

    private final Long id;

    private final Long orgId;

    public TaskInfo(Long id, Long orgId) {
        this.id = id;
        this.orgId = orgId;
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }
}
