/*
 * Reads assist mappings (frm_assist_mapping): which business dimensions a mapping combines, in
 * order, and its data rows, the business values joined by "," -> a ledger value id.
 */
package kd.fi.frm.mservice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.mservice.model.AssistMappingModel;

public class AssistMappingUtil {

    /**
     * The mapping with the given id for the run of the accounting org, keeping the mapping's
     * business dimensions that the plan's business index map holds. Each data row's values are put
     * in the order of those dimensions' business slots, the order in which the run joins a row's
     * values. Null when the mapping does not exist.
     */
    public static AssistMappingModel getAssistMappingInfo(Long mappingId, Long orgId, Map<String, Integer> bizAssistIndexMap) {
        Map<Object, DynamicObject> mappings = BusinessDataServiceHelper.loadFromCache("frm_assist_mapping",
                "id,bizdimentry.bizdim,dataentry.bizvalue,dataentry.glvalue", new QFilter("id", "=", mappingId).toArray());
        DynamicObject mapping = mappings.get(mappingId);
        if (mapping == null) {
            return null;
        }
        List<Tuple<String, Integer>> dims = new ArrayList<>();
        List<DynamicObject> dimRows = mapping.getDynamicObjectCollection("bizdimentry");
        for (int i = 0; i < dimRows.size(); i++) {
            String dim = dimRows.get(i).getString("bizdim");
            if (bizAssistIndexMap.containsKey(dim)) {
                dims.add(new Tuple<>(dim, i));
            }
        }
        List<Tuple<String, Integer>> ordered = new ArrayList<>(dims);
        ordered.sort(Comparator.comparing(tp -> bizAssistIndexMap.get(tp.item1)));
        List<Tuple<String[], Long>> data = new ArrayList<>();
        for (DynamicObject row : mapping.getDynamicObjectCollection("dataentry")) {
            String[] values = row.getString("bizvalue").split(",", -1);
            data.add(new Tuple<>(ordered.stream().map(tp -> values[tp.item2]).toArray(String[]::new), row.getLong("glvalue")));
        }
        return new AssistMappingModel(dims, data);
    }
}
