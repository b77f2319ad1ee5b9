/*
 * Gathers table-sharding information for business data queries. getShardingCfg reads, per
 * application, which cloud, service and method answer sharding requests for each business object.
 * getShardingParam builds a request map, and only the "cal" application gets a filled one.
 * getShardingInfo calls each configured service with the collected request maps and merges every
 * successful result into one map. It logs the returned rules and filters. Callers therefore load
 * the config and build the params before asking for the info.
 */
package kd.fi.frm.mservice.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.mservice.model.BizShardingCfg;

public class BizShardingHelper {
    private static Log logger = LogFactory.getLog(BizShardingHelper.class);

    /**
     * Any application other than "cal" (case-insensitive) gets an empty map, leaving nothing to
     * send for it.
     */
    public static Map<String, Object> getShardingParam(ReconciliationParamModel paramModel, String appNumber, String bizObjNumber, String timeFieldName) {
        Map<String, Object> param = new HashMap<>(16);
        if ("cal".equalsIgnoreCase(appNumber)) {
            param = BizShardingHelper.getCalShardingParam(paramModel, bizObjNumber, timeFieldName);
        }
        return param;
    }

    public static Map<String, Object> getCalShardingParam(ReconciliationParamModel paramModel, String bizObjNumber, String timeFieldName) {
        // Four request keys, with the business org ids copied into a new list so the request does
        // not hold the model's collection.
        Map<String, Object> calParam = new HashMap<>(4);
        calParam.put("accountids", new ArrayList<>(paramModel.getBizOrgIds()));
        calParam.put("writeoffperiodid", paramModel.getPeriodId());
        calParam.put("billtype", bizObjNumber);
        calParam.put("fieldname", timeFieldName);
        return calParam;
    }

    /**
     * Returns an empty map when either input is null or empty. Business objects without a config
     * are skipped, so the result only covers configured objects.
     */
    public static Map<String, Object> getShardingInfo(Map<String, List<Map<String, Object>>> shardingParamsMap, Map<String, BizShardingCfg> shardingCfgMap) {
        if (shardingParamsMap == null || shardingParamsMap.size() == 0) {
            return new HashMap<>(0);
        }
        if (shardingCfgMap == null || shardingCfgMap.size() == 0) {
            return new HashMap<>(0);
        }
        Map<String, Object> shardingInfo = new HashMap<>(shardingParamsMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> paramEntry : shardingParamsMap.entrySet()) {
            String bizObj = paramEntry.getKey();
            BizShardingCfg cfg = shardingCfgMap.get(bizObj);
            if (cfg == null) {
                continue;
            }
            //调用分表接口，获取分表信息
            String cloudNumber = cfg.getCloudNumber();
            String appNumber = cfg.getAppNumber();
            String serviceName = cfg.getServiceName();
            String methodName = cfg.getMethodName();
            try {
                // The service receives the whole list of request maps for one business object as a
                // single argument.
                Map<String, Object> result =
                        (Map<String, Object>) DispatchServiceHelper
                                .invokeBizService(cloudNumber, appNumber, serviceName, methodName, new Object[]{paramEntry.getValue()});
                // Only status "S" with non-null resultdata is merged; putAll lets a later business
                // object overwrite an earlier one's keys.
                if ("S".equals(result.get("status"))) {
                    Object resultData = result.get("resultdata");
                    if (resultData != null) {
                        Map<String, Object> resultDataMap = (Map<String, Object>) resultData;
                        shardingInfo.putAll(resultDataMap);
                        // Expects each value to be Object[]{rule, Object[] of {field, FilterType,
                        // value}} and logs them as key;rule,field plus getCP() text plus value;.
                        StringBuilder sb = new StringBuilder("resultdata:");
                        for (Map.Entry<String, Object> entry : resultDataMap.entrySet()) {
                            String key = entry.getKey();
                            sb.append(key);
                            sb.append(";");
                            Object[] value = (Object[]) entry.getValue();
                            sb.append(value[0]);//规则
                            sb.append(",");
                            Object[] shardingData = (Object[]) value[1];//分表数据
                            for (Object data : shardingData) {
                                Object[] arr = (Object[]) data;
                                sb.append(arr[0]);
                                FilterType filterType = (FilterType) arr[1];
                                sb.append(filterType.getCP());
                                sb.append(arr[2]);
                                sb.append(";");
                            }
                        }
                        logger.info(sb.toString());
                    }
                }
            } catch (Exception e) {
                // A failing service, or a result in an unexpected shape, is logged and the loop
                // moves on. Data already merged by putAll stays, so the result can be partial.
                logger.error("调用分表接口失败,云:{},业务系统:{},接口:{},方法:{}。",
                        cloudNumber, appNumber, serviceName, methodName);
                logger.error("调用分表接口失败。", e);
            }
        }
        return shardingInfo;
    }

    public static Map<String, BizShardingCfg> getShardingCfg(String appNumber) {
        String selectFields = "cloudnumber,bizobj,servicename,methodname";
        QFilter appNumberFilter = new QFilter("appnumber", "=", appNumber);
        // Only config rows whose appnumber equals the argument are read.
        DynamicObjectCollection shardingCfgCollection = QueryServiceHelper.query("frm_sharding_config", selectFields, new QFilter[]{appNumberFilter});
        if (shardingCfgCollection == null || shardingCfgCollection.size() == 0) {
            return new HashMap<>(0);
        }
        Map<String, BizShardingCfg> shardingCfgMap = new HashMap<String, BizShardingCfg>(shardingCfgCollection.size());
        for (DynamicObject shardingCfg : shardingCfgCollection) {
            String bizObj = shardingCfg.getString("bizobj");
            String cloudNumber = shardingCfg.getString("cloudnumber");
            String serviceName = shardingCfg.getString("servicename");
            String methodName = shardingCfg.getString("methodname");
            // The app number comes from the argument, not the row. A second row for the same
            // bizobj replaces the first in the map.
            BizShardingCfg cfg = new BizShardingCfg(cloudNumber, appNumber, serviceName, methodName, bizObj);
            shardingCfgMap.put(bizObj, cfg);
        }
        return shardingCfgMap;
    }

}
