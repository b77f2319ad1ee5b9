/*
 * Runs one reconciliation tab by loading business data, loading general-ledger data from the
 * subclass and comparing the two. Business assist-dimension columns are first mapped onto the
 * eight ledger assist slots, and the outcome is stored as a pass or fail code. execute drives the
 * whole flow, checking for task cancellation between stages and timing each stage into the task
 * time cache. bizAssistDataMapping rewrites the business DataSet into the column layout the join
 * expects. Subclasses supply only the tab index and the ledger DataSet, and getReconCode is
 * meaningful only after execute has run.
 */
package kd.fi.frm.mservice.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.cache.frm.TaskTimeCacheHandler;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.FrmTaskStageEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.AssistMappingUtil;
import kd.fi.frm.mservice.algo.DistinctConcatAggFunction;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.model.AssistMappingModel;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshot;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshotHelper;

public abstract class AbstractReconTabService {

    // 日志
    protected Log logger = LogFactory.getLog(this.getClass());

    // 参数模型
    protected ReconciliationParamModel paramModel ;
    /**
     * Set once by the constructor and read throughout execute and bizAssistDataMapping; execute
     * takes its own planModel argument and uses that one, not this field, for the join and the
     * snapshot.
     */
    protected BizReconPlanDetailModel planDetailModel;
    protected BizReconPlanModel planModel ;

    // 核算结果
    protected ReconcilationResultEnum reconCode = ReconcilationResultEnum.Pass;

    public AbstractReconTabService(ReconciliationParamModel paramModel,
                                   BizReconPlanModel planModel, BizReconPlanDetailModel planDetailModel){
        this.paramModel = paramModel ;
        this.planDetailModel = planDetailModel ;
        this.planModel = planModel ;
    }

    /**
     * Reflects only the last execute call on this instance, because nothing resets the code back
     * to Pass.
     */
    public ReconcilationResultEnum getReconCode(){
        return this.reconCode ;
    }

    /**
     * Compared with AssistTypeEnum.Acct.getValue() to choose between mapping and plain padding,
     * and passed to the join to pick the tab's comparison.
     */
    protected abstract int getReconTabIndex();

    /**
     * 获取gl数据
     * @return gl数据
     */
    public abstract DataSet getGlAmount();

    /**
     * 对账
     * @param planModel 对账方案
     * @param orgId 对账核算组织
     * @param appId 应用
     */
    public void execute(BizReconPlanModel planModel, Long orgId, String appId, DynamicObject dataRule, TaskInfo taskInfo, Boolean enablePlatformThreadPool, Map<String, Object> shardingInfo){
        //任务取消，直接返回
        if (TaskDao.isTaskOver(taskInfo)){
            // The early return leaves reconCode untouched, so a cancelled task keeps its prior
            // code.
            return;
        }
        long s = System.currentTimeMillis();

        // Resolves the detail's assist dimensions for this org before parameter conversion and
        // rule building, which read the same planDetailModel. Each stage row is keyed by task id,
        // stage and detail id.
        ReconciliationUtil.planDetailAssist(planDetailModel, orgId);
        TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(),
                FrmTaskStageEnum.DEAL_ASSIST.getValue(), planDetailModel.getId(), 0L,
                s, System.currentTimeMillis());
        s = System.currentTimeMillis();
        //参数转换
        AbstractCustomParamService customParamService = CustomParamUtil.paramConversion(this.paramModel, this.planDetailModel, orgId);
        TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(),
                FrmTaskStageEnum.CUSTOM_PARAM.getValue(), planDetailModel.getId(), 0L,
                s, System.currentTimeMillis());

        s = System.currentTimeMillis();
        // Builds one query parameter per data-rule and amount-type combination; these drive the
        // business-data fetch below.
        List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(planDetailModel, dataRule, planDetailModel.getAmountTypeList(), paramModel,
                orgId, planModel.getReconAmountType());
        TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(),
                FrmTaskStageEnum.BUILD_DATA_RULE_MODEL.getValue(), planDetailModel.getId(), 0L,
                s, System.currentTimeMillis());

        long ac = System.currentTimeMillis();
        // Sharding info and the thread-pool flag are passed straight through to the fetch; elapsed
        // time is only logged, not cached.
        DataSet bizDataSet = ReconServiceHelper.getBizData(this.paramModel, params, orgId, appId, taskInfo, this.planDetailModel, customParamService, enablePlatformThreadPool, shardingInfo);
        ac = System.currentTimeMillis() - ac;
        logger.info("taikId:{},planDetailId:{},获取业务数据耗时：{}", taskInfo.getId(), planDetailModel.getId(), ac);
        DataSet bizDataSetCopy = null;
        // The copy is taken before any mapping or grouping, so a saved snapshot holds the raw
        // business rows rather than the mapped and aggregated ones.
        if (this.paramModel.getBizSnapshotConfig().isSaveSnapshot()) {
            bizDataSetCopy = bizDataSet.copy();
        }
        //任务取消，直接返回
        if (TaskDao.isTaskOver(taskInfo)){
            return;
        }
        long sl= System.currentTimeMillis();
        // The subclass query runs only after the business fetch and the second cancellation check,
        // so a cancelled task skips it.
        DataSet glDataSet = getGlAmount();
        TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(),
                FrmTaskStageEnum.QUERY_GL_DATA.getValue(), planDetailModel.getId(), 0L,
                sl, System.currentTimeMillis());
        // sl is reused as a duration only after its start time was written to the cache.
        sl = System.currentTimeMillis() - sl;
        logger.info("taikId:{},planDetailId:{},获取总账数据耗时：{}", taskInfo.getId(), planDetailModel.getId(), sl);
        //任务取消，直接返回
        if (TaskDao.isTaskOver(taskInfo)){
            return;
        }
        // 业务核算维度mapping
        if (this.getReconTabIndex() != AssistTypeEnum.Acct.getValue()){
            bizDataSet = this.bizAssistDataMapping(bizDataSet);
        } else {
            // 科目页签不做映射，补齐展示字段
            bizDataSet = bizDataSet.addNullField("app_show_assist1","app_show_assist2","app_show_assist3","app_show_assist4",
                    "app_show_assist5","app_show_assist6","app_show_assist7","app_show_assist8");
        }
        this.paramModel.getFrmLogger().logDataSet("before joinDataSet bizdata",bizDataSet);
        this.paramModel.getFrmLogger().logDataSet("before joinDataSet gldata",glDataSet);
        long bg = System.currentTimeMillis();
        // Returns true when business and ledger amounts agree; only a false result changes
        // reconCode.
        boolean reconEqual = ReconServiceHelper.joinDataSet(this.paramModel, planModel, this.planDetailModel,
                bizDataSet, glDataSet, this.getReconTabIndex());
        TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(),
                FrmTaskStageEnum.BIZ_GL_COMPARE.getValue(), planDetailModel.getId(), 0L,
                bg, System.currentTimeMillis());
        bg = System.currentTimeMillis() - bg;
        logger.info("taikId:{},planDetailId:{},合并业务与总账数据耗时：{}", taskInfo.getId(), planDetailModel.getId(), bg);
        // A snapshot is saved only when the amounts agree and snapshot saving is on; a failed
        // reconciliation stores nothing.
        if (!reconEqual) {
            this.reconCode = ReconcilationResultEnum.fail;
        } else if (bizDataSetCopy != null) {
            BizPeriodSnapshot bizPeriodSnapshot = BizPeriodSnapshotHelper.convertDataSetToSnapshot(bizDataSetCopy, this.paramModel, this.planDetailModel);
            bizPeriodSnapshot.setBizOrgIds(this.paramModel.getBizOrgIds());
            bizPeriodSnapshot.setPlanId(planModel.getId());
            bizPeriodSnapshot.setRuleId(planModel.getRuleId());
            bizPeriodSnapshot.setAppId(appId);
            BizPeriodSnapshotHelper.getSnapshotService().saveSnapshot(bizPeriodSnapshot, "");
        }
    }


    /**
     * Each ledger assist slot 1 to 8 is filled from one of two sources: business assist columns
     * copied directly, or several business columns combined into a key and looked up in a
     * configured mapping to get a ledger value id. Map columns that stay null become 0. Rows whose
     * mapping lookup found nothing (-1) are kept ungrouped. All other rows are grouped, their
     * amounts summed and their show texts concatenated. The result renames app_map_assistN to
     * assistN_app so the join compares the mapped ids.
     */
    public DataSet bizAssistDataMapping(DataSet bizDataSet) {
        // Tracks show columns not yet produced; whatever remains after the loop is added as null
        // columns, so all eight always exist.
        List<String> assistShowFields = new ArrayList<>(Arrays.asList("app_show_assist1","app_show_assist2","app_show_assist3","app_show_assist4",
                "app_show_assist5","app_show_assist6","app_show_assist7","app_show_assist8"));

        // Map columns start null; unconfigured slots stay null until the later update turns them
        // into 0.
        bizDataSet = bizDataSet.addNullField("app_map_assist1","app_map_assist2","app_map_assist3","app_map_assist4",
                "app_map_assist5","app_map_assist6","app_map_assist7","app_map_assist8");

        Map<String, Long> assistDataMapping = planDetailModel.getAssistDataMapping();
        Map<String, Integer> bizAssistIndexMap = planDetailModel.getBizAssistIndexMap();
        Map<String, Integer> glAssistIndexMap = planDetailModel.getGlAssistIndexMap();

        List<Integer> mappingGroupConcatFields = new ArrayList<>();
        for (Map.Entry<String, Integer> glAssistEntry : glAssistIndexMap.entrySet()) {
            String asstDimKey = glAssistEntry.getKey();
            // The ledger index is zero-based and the slots are one-based, so ledger index 0
            // becomes slot 1, i.e. app_show_assist1 and app_map_assist1.
            int asstDimSeq = 1 + glAssistEntry.getValue();
            Long mappingId = assistDataMapping.get(glAssistEntry.getKey());
            // A null or 0 mapping id means the business dimension with the same key feeds the slot
            // directly, so bizAssistIndexMap must hold that key.
            if (mappingId == null || mappingId == 0L) {
                //未配置核算维度映射方案
                //核算维度一致（业务核算维度序号与总账核算维度序号）
                int bizAssistSeq = bizAssistIndexMap.get(asstDimKey);
                // 从显示字段集合里面删除
                assistShowFields.remove("app_show_assist" + asstDimSeq);
                // 映射字段更新为核算维度设置一致
                bizDataSet = bizDataSet.addField("assist" + bizAssistSeq + "_app", "app_show_assist" + asstDimSeq);
                // Example: ledger index 1 and business seq 3 give slot 2, so app_show_assist2 is
                // added from assist3_app and app_map_assist2 is set to assist3_app.
                bizDataSet = bizDataSet.updateField("app_map_assist" + asstDimSeq, "assist" + bizAssistSeq + "_app");
            } else {
                /*
                方案中业务核算维度顺序与选择出来的核算维度顺序可能不一致
                以bizAssistIndexMap的顺序为准
                mapping当前维度值 = 业务核算维度值组合的字符串拼接
                 */
                AssistMappingModel assistMappingInfo = AssistMappingUtil.getAssistMappingInfo(mappingId, paramModel.getTaskInfo().getOrgId(), planDetailModel.getBizAssistIndexMap());
                // When the mapping is missing the slot is skipped, leaving its show column to be
                // null-filled and its map column to become 0.
                if (assistMappingInfo == null) {
                    logger.warn("核算维度映射[{}]不存在，请检查对账方案配置", mappingId);
                    continue;
                }
                // Sorts the mapping's business dimensions by their business sequence, so the comma
                // key built per row follows that order; mapping data entries must list values in
                // the same order to match.
                List<Tuple<String, Integer>> mappingAssistIndexList = assistMappingInfo.getBizAssistIndexMap().stream().sorted(Comparator.comparing(tp -> bizAssistIndexMap.get(tp.item1))).collect(Collectors.toList());

                // 核算维度映射的业务字段
                List<String> asstDimMappingBizDims = new ArrayList<>(bizAssistIndexMap.size());
                for (Tuple<String, Integer> mappingField : mappingAssistIndexList) {
                    int seq = bizAssistIndexMap.get(mappingField.item1);
                    asstDimMappingBizDims.add("assist" + seq + "_app");
                }
                // 针对展示字段的多列拼接成一列
                RowMeta rowMeta = bizDataSet.getRowMeta();
                // 去掉核算维度的匹配字段列
                List<String> queryFields = Arrays.stream(rowMeta.getFields()).map(Field::getName)
                        .filter(key -> !asstDimMappingBizDims.contains(key)).collect(Collectors.toList());
                // 将展示字段拼接
                queryFields.add(String.format("concat(%s) app_show_assist" + asstDimSeq, String.join(",\",\",", asstDimMappingBizDims)));
                // 从显示字段集合里面删除
                assistShowFields.remove("app_show_assist" + asstDimSeq);
                // Recorded so that this slot's show column is group-concatenated rather than used
                // as a grouping key later.
                mappingGroupConcatFields.add(asstDimSeq);
                // 处理匹配字段
                bizDataSet = bizDataSet.map(new MapFunction() {
                    private static final long serialVersionUID = 5931480419734199762L;

                    @Override
                    public Object[] map(Row row) {
                        // Joins the mapped business values with commas, e.g. assist1_app "A" and
                        // assist2_app "B" give "A,B"; a null value appends the text "null".
                        StringBuilder appendValBuilder = new StringBuilder();
                        for (Tuple<String, Integer> mappingField : mappingAssistIndexList) {
                            int seq = bizAssistIndexMap.get(mappingField.item1);
                            String assistVal = row.getString("assist" + seq + "_app");
                            appendValBuilder.append(assistVal).append(",");
                        }
                        // 去掉逗号
                        String appendVal = appendValBuilder.substring(0, appendValBuilder.length() - 1);
                        // 匹配应用字段
                        long asstVal= -1L;
                        // Linear scan where the first entry whose joined values equal the key
                        // wins; with no match the slot gets -1, which later routes the row into
                        // the ungrouped set.
                        List<Tuple<String[], Long>> mappingData = assistMappingInfo.getMappingData();
                        for (Tuple<String[], Long> dataEntry : mappingData) {
                            String[] datas = dataEntry.item1;
                            String mapAppendVal = String.join(",", datas);
                            if (mapAppendVal.equals(appendVal)) {
                                asstVal = dataEntry.item2;
                                break;
                            }
                        }
                        // Rebuilds the row in the pre-map rowMeta order, replacing only this
                        // slot's map column. The concatenated show column is not made here but by
                        // the select below.
                        Object[] rowVal = new Object[rowMeta.getFields().length];
                        int index = 0;
                        for (Field field : rowMeta.getFields()) {
                            if (field.getName().equals("app_map_assist" + asstDimSeq)) {
                                rowVal[index++] = asstVal;
                            } else {
                                rowVal[index++] = row.get(field.getName());
                            }
                        }
                        return rowVal;
                    }

                    @Override
                    public RowMeta getResultRowMeta() {
                        return rowMeta;
                    }
                });

                // Drops the business columns consumed by this mapping and adds the show column,
                // e.g. concat(assist1_app,",",assist2_app) app_show_assist2.
                bizDataSet = bizDataSet.select(queryFields.toArray(new String[0]));
            }
        }
        // 对未进行mapping字段进行空值处理
        bizDataSet = bizDataSet.addNullField(assistShowFields.toArray(new String[0]));
        // Null map slots become 0, while -1 from a failed lookup is kept so the split below can
        // detect it.
        bizDataSet = bizDataSet.updateFields(new String[]{"app_map_assist1", "app_map_assist2", "app_map_assist3", "app_map_assist4",
                        "app_map_assist5", "app_map_assist6", "app_map_assist7", "app_map_assist8"},
                new String[]{
                        "case when app_map_assist1 is null then 0L else app_map_assist1 end",
                        "case when app_map_assist2 is null then 0L else app_map_assist2 end",
                        "case when app_map_assist3 is null then 0L else app_map_assist3 end",
                        "case when app_map_assist4 is null then 0L else app_map_assist4 end",
                        "case when app_map_assist5 is null then 0L else app_map_assist5 end",
                        "case when app_map_assist6 is null then 0L else app_map_assist6 end",
                        "case when app_map_assist7 is null then 0L else app_map_assist7 end",
                        "case when app_map_assist8 is null then 0L else app_map_assist8 end",
                });
        // 针对设置核算维度mapping但实际匹配不到核算维度mapping数据的，不进行分组合计
        DataSet[] splitMappingDataSet = bizDataSet.splitByFilter(new String[]{"app_map_assist1 = -1 or app_map_assist2 = -1 or app_map_assist3 = -1 or app_map_assist4 = -1 " +
                "or app_map_assist5 = -1 or app_map_assist6 = -1 or app_map_assist7 = -1 or app_map_assist8 = -1"}, true);
        // Element 0 holds rows with any slot at -1, kept row by row; element 1 holds fully mapped
        // rows, which get aggregated.
        DataSet originBizDataSet = splitMappingDataSet[0];
        DataSet needMappingBizDataSet = splitMappingDataSet[1];
        // 分组合计
        List<String> groupByFields = new ArrayList<>(Arrays.asList("currency","app_map_assist1", "app_map_assist2", "app_map_assist3", "app_map_assist4",
                "app_map_assist5", "app_map_assist6", "app_map_assist7", "app_map_assist8"));
        // Show columns of directly copied or null slots are grouping keys; concatenated slots are
        // aggregated instead, so differing combined values collapse into one row per mapped id.
        for (int i = 1;i <= 8;i++){
            if (!mappingGroupConcatFields.contains(i)){
                String key = "app_show_assist" + i;
                groupByFields.add(key);
            }
        }
        GroupbyDataSet groupbyDataSet = needMappingBizDataSet.groupBy(groupByFields.toArray(new String[0]));

        for (Integer seq : mappingGroupConcatFields) {
            // Rows merged into one group keep all their show texts, joined by ";".
            groupbyDataSet = groupbyDataSet.groupConcat("app_show_assist" + seq, "app_show_assist" + seq, ";");
        }
        // Rules are merged through DistinctConcatAggFunction, and the four amount columns are
        // summed per group.
        needMappingBizDataSet = groupbyDataSet.agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "rules","rules")
                .sum("openingbalance_app").sum("debitamount_app").sum("creditamount_app").sum("closingbalance_app").finish();
        // 调换字段顺序
        needMappingBizDataSet = needMappingBizDataSet.select(new String[]{"currency","rules",
                "app_map_assist1 assist1_app", "app_map_assist2 assist2_app", "app_map_assist3 assist3_app", "app_map_assist4 assist4_app",
                "app_map_assist5 assist5_app", "app_map_assist6 assist6_app", "app_map_assist7 assist7_app", "app_map_assist8 assist8_app",
                "app_show_assist1","app_show_assist2","app_show_assist3","app_show_assist4",
                "app_show_assist5","app_show_assist6","app_show_assist7","app_show_assist8",
                "openingbalance_app","debitamount_app","creditamount_app","closingbalance_app"});
        // Both halves get the same columns in the same order so the union lines up; renaming the
        // map columns to assistN_app makes the join compare mapped ids instead of business values.
        originBizDataSet = originBizDataSet.select(new String[]{"currency","rules",
                "app_map_assist1 assist1_app", "app_map_assist2 assist2_app", "app_map_assist3 assist3_app", "app_map_assist4 assist4_app",
                "app_map_assist5 assist5_app", "app_map_assist6 assist6_app", "app_map_assist7 assist7_app", "app_map_assist8 assist8_app",
                "app_show_assist1","app_show_assist2","app_show_assist3","app_show_assist4",
                "app_show_assist5","app_show_assist6","app_show_assist7","app_show_assist8",
                "openingbalance_app","debitamount_app","creditamount_app","closingbalance_app"});
        bizDataSet = originBizDataSet.union(needMappingBizDataSet);
        return bizDataSet;
    }


}
