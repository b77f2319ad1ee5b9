/*
 * Reads and updates reconciliation snapshot results in frm_snapshot_result and its child tables
 * for business organizations and business entries. Query methods reject an empty filter list with
 * IllegalArgumentException, so no query runs without a condition. querySnapshots loads header rows
 * into a map capped at 100,000 entries. It then fills each VO's business org ids from the org
 * child table, queried in batches of 1,000 ids. Status updates run inside one transaction in IN
 * batches of 2,000 ids and roll back together on any failure. The other lookups return plan and
 * detail ids, rule-to-snapshot groupings and whether any snapshot exists, for configuration
 * checks.
 */
package kd.fi.frm.mservice.snapshot;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.util.BatchProcessUtil;
import kd.fi.frm.common.util.MapUtil;

public class SnapshotDAO implements ISnapshotDAO {

    private static final Log logger = LogFactory.getLog(SnapshotDAO.class);
    private static final String BIZ_SNAPSHOT_ENTITY = "frm_snapshot_result";
    /**
     * Route used for the raw SQL statements; the ORM queries go through the entity name.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("fi");

    @Override
    public List<SnapshotVO> querySnapshots(List<QFilter> qFilters) {
        // An empty list is rejected, so the whole snapshot table is never loaded.
        if (qFilters.isEmpty()) {
            throw new IllegalArgumentException("param qfilters required.");
        }
        Map<Long, SnapshotVO> voMap = querySnapshotsByFilters(qFilters);
        if (MapUtil.isEmpty(voMap)) {
            return Collections.emptyList();
        }
        // 多对多的组织,需要单独查一次子表
        List<Long> pkIds = voMap.values().stream().map(SnapshotVO::getId).collect(Collectors.toList());
        // try-with-resources closes the combined org DataSet even if filling a VO throws.
        try (DataSet orgDs = queryBizOrgBySnapshotId(pkIds)) {
            while (orgDs.hasNext()) {
                Row row = orgDs.next();
                long pk = row.getLong("fid");
                long bizOrgId = row.getLong("fbizorgid");
                SnapshotVO vo = voMap.get(pk);
                vo.getBizOrgIds().add(bizOrgId);
            }
        }
        return new ArrayList<>(voMap.values());
    }

    @Override
    public DataSet querySnapshotIdDataSet(List<QFilter> qFilters){
        if (qFilters.isEmpty()) {
            throw new IllegalArgumentException("param qfilters required.");
        }
        // Returns an open DataSet of ids; the caller must close it.
        return QueryServiceHelper.queryDataSet("SnapshotDAO.querySnapshotIdDataSet", BIZ_SNAPSHOT_ENTITY, "id", qFilters.toArray(new QFilter[0]),"");
    }

    private static Map<Long, SnapshotVO> querySnapshotsByFilters(List<QFilter> qFilters) {
        Map<Long, SnapshotVO> voMap = new HashMap<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet("SnapshotDAO.querySnapshots", BIZ_SNAPSHOT_ENTITY,
                "id,plandetailid,org,period", qFilters.toArray(new QFilter[0]), "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long pk = row.getLong("id");
                long planDetailid = row.getLong("plandetailid");
                long orgId = row.getLong("org");
                long periodId = row.getLong("period");
                // Business org ids start as null here; querySnapshots adds them afterwards from
                // the org child table.
                SnapshotVO vo = new SnapshotVO(pk, planDetailid, orgId, periodId, null);
                voMap.put(vo.getId(), vo);
                // 限制结果数量，避免占用过多内存
                if (voMap.size() > 100_000) {
                    throw new RuntimeException("query scope is too large, please scale condition small");
                }
            }
        }
        return voMap;
    }

    @Override
    public List<Long> querySnapshotsByBizOrgId(List<QFilter> qFilters, long bizOrgId) {
        if (qFilters.isEmpty()) {
            throw new IllegalArgumentException("param qfilters required.");
        }
        if (bizOrgId == 0L) {
            throw new IllegalArgumentException("param bizOrgId required.");
        }
        //inner join
        StringBuilder joinSQL = new StringBuilder("inner join t_frm_snapshotorgentry u on u.fid = frm_snapshot_result.fid and u.fbizorgid = ?");
        QFilter bizOrgFilter = QFilter.joinSQL("frm_snapshot_result", joinSQL.toString(), new Object[] {bizOrgId});
        List<QFilter> allFilters = new ArrayList<>(qFilters);
        allFilters.add(bizOrgFilter);
        Map<Long, SnapshotVO> voMap = querySnapshotsByFilters(allFilters);
        // Only the snapshot ids are returned; the org ids of the VOs are never loaded here.
        return new ArrayList<>(voMap.keySet());
    }

    @Override
    public void updateSnapshotStatus(List<Long> ids, SnapshotStatus status, long modifierId, String reasonMsg) {
        if (null == status) {
            throw new IllegalArgumentException("param status required.");
        }
        if (StringUtils.isEmpty(reasonMsg)) {
            throw new IllegalArgumentException("param reasonMsg required.");
        }
        // One timestamp shared by all batches, so every updated row gets the same modify time.
        Date updateTime = new Date();

        // Every batch runs inside this transaction handle; markRollback followed by rethrow undoes
        // earlier batches when a later one fails.
        try (TXHandle tx = TX.required()) {
            try {
                // IN中值上限2000
                Lists.partition(ids, 2000).forEach(batchIds -> {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("UPDATE t_frm_snapshotresult SET  ");
                    sqlBuilder.append(" fstatus = ? ", status.getValue());
                    sqlBuilder.append(" , fmodifierid = ? ", modifierId);
                    sqlBuilder.append(" , fmodifytime = ? ", updateTime);
                    sqlBuilder.append(" , freason = ? ", reasonMsg);
                    // The partition is copied into a new list before it is bound as IN parameters.
                    sqlBuilder.appendIn(" WHERE fid ", new ArrayList<>(batchIds));
                    DB.execute(DB_ROUTE, sqlBuilder);
                    logger.debug("Successfully update status {0}", status);
                });
            } catch (Exception ex) {
                tx.markRollback();
                logger.error("Failed to update status: " + status.getValue(), ex);
                throw ex;
            }
        }
    }

    @Override
    public List<BizPeriodSnapshotDetail> queryBizEntry(long snapShotId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Reads the business entry rows of one snapshot; fappend is exposed as the detail's end
        // balance.
        sqlBuilder.append("select fcurrencyid, fappend, fassistinfo from t_frm_snapshotbizentry where ");
        sqlBuilder.append(" fid = ?", snapShotId);
        List<BizPeriodSnapshotDetail> details = new ArrayList<>(8);
        try (DataSet detailDS = DB.queryDataSet("SnapshotDAO.querySnapshots", DB_ROUTE, sqlBuilder)) {
            while (detailDS.hasNext()) {
                Row row = detailDS.next();
                BizPeriodSnapshotDetail detail = new BizPeriodSnapshotDetail();
                detail.setCurrencyId(row.getLong("fcurrencyid"));
                detail.setEndBalance(row.getBigDecimal("fappend"));
                detail.setAssistInfo(row.getString("fassistinfo"));
                details.add(detail);
            }
        }
        return details;
    }

    private static DataSet queryBizOrgBySnapshotId(Collection<Long> snapshotIds) {
        // Splits the ids into batches of at most 1,000 and queries each batch with its own IN list
        // through BatchProcessUtil.
        return BatchProcessUtil.batchQueryDataSet(1000, snapshotIds, (batchIds) -> {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid, fbizorgid from t_frm_snapshotorgentry where ");
            sqlBuilder.appendIn(" fid ", new ArrayList<>(batchIds));
            return DB.queryDataSet("SnapshotDAO.querySnapshots", DB_ROUTE, sqlBuilder);
        });
    }

    @Override
    public Tuple<Set<Long>, Set<Long>> querySnapshotPlanAndPlanDetail(List<QFilter> qFilters) {
        if (qFilters.isEmpty()) {
            throw new IllegalArgumentException("param qfilters required.");
        }
        Set<Long> planIds = new HashSet<>(200);
        Set<Long> planDetailIds = new HashSet<>(200);
        // One row per snapshot; the sets drop repeated plan and detail ids.
        DynamicObjectCollection collection = QueryServiceHelper.query(BIZ_SNAPSHOT_ENTITY, "reconscheme.id,plandetailid", qFilters.toArray(new QFilter[0]));
        for (DynamicObject dynamicObject : collection) {
            planIds.add(dynamicObject.getLong("reconscheme.id"));
            planDetailIds.add(dynamicObject.getLong("plandetailid"));
        }
        return new Tuple<>(planIds, planDetailIds);
    }

    @Override
    public Map<Long, Set<Long>> querySnapshotByRuleId(List<QFilter> qFilters) {
        if (qFilters.isEmpty()) {
            throw new IllegalArgumentException("param qfilters required.");
        }
        Map<Long, Set<Long>> ruleSnapshots = new HashMap<>(200);
        DynamicObjectCollection collection = QueryServiceHelper.query(BIZ_SNAPSHOT_ENTITY, "id,ruleid", qFilters.toArray(new QFilter[0]));
        for (DynamicObject snapshot : collection) {
            // Groups snapshot ids under their rule id; rules with no matching snapshot get no key.
            ruleSnapshots.computeIfAbsent(snapshot.getLong("ruleid"), k -> new HashSet<>()).add(snapshot.getLong("id"));
        }
        return ruleSnapshots;
    }

    @Override
    public boolean existSnapshot() {
        // A match on any non-zero id means at least one snapshot row exists.
        return QueryServiceHelper.exists(BIZ_SNAPSHOT_ENTITY, new QFilter[] {new QFilter("id", "!=", 0L)});
    }
}
