/*
 * Persistence operations for period snapshots. Each query method narrows its rows with a
 * caller-supplied list of QFilter conditions.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QFilter;

public interface ISnapshotDAO {

    List<SnapshotVO> querySnapshots(List<QFilter> filters);

    DataSet querySnapshotIdDataSet(List<QFilter> filters);

    /**
     * The business organization id is passed separately from the filters, so callers do not add it
     * as a filter themselves.
     */
    List<Long> querySnapshotsByBizOrgId(List<QFilter> filters, long bizOrgId);

    List<BizPeriodSnapshotDetail> queryBizEntry(long entryId);

    /**
     * Returns two id sets as a Tuple, matching the ISnapshotService method of the same name.
     */
    Tuple<Set<Long>, Set<Long>> querySnapshotPlanAndPlanDetail(List<QFilter> filters);

    Map<Long, Set<Long>> querySnapshotByRuleId(List<QFilter> filters);

    /**
     * 批量更新快照状态
     *
     * @param snapIds  快照id
     * @param status   状态
     * @param userId   操作用户
     * @param reason   原因
     */
    void updateSnapshotStatus(List<Long> snapIds, SnapshotStatus status, long userId, String reason);

    /**
     * Reports whether any snapshot exists, without taking filters.
     */
    boolean existSnapshot();
}
