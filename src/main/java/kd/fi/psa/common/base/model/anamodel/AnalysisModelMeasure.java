/*
 * Indexes an analysis model's measure entry rows by measure number in entry order, skipping rows
 * with no measure. It lists the numbers of all measures or of ordinary measures only. The map
 * itself is returned, not a copy.
 */
package kd.fi.psa.common.base.model.anamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分析模型的度量，按度量编码
 */
public class AnalysisModelMeasure {

    private final Map<String, Measure> measureMap = new LinkedHashMap<>();

    public AnalysisModelMeasure(Long modelId) {
        this(BusinessDataServiceHelper.loadSingle(modelId, "psa_analysismodel"));
    }

    public AnalysisModelMeasure(DynamicObject model) {
        for (DynamicObject row : model.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = row.getDynamicObject("measure");
            if (measure != null) {
                measureMap.put(measure.getString("number"), new Measure(measure));
            }
        }
    }

    public Map<String, Measure> getMeasureMap() {
        return measureMap;
    }

    /**
     * 模型中的度量不设隐藏，全部展示
     */
    public Map<String, Measure> getMeasureNoHideMap() {
        // Returns the same map as getMeasureMap, so both views change together.
        return measureMap;
    }

    /**
     * 普通度量的编码
     */
    public List<String> getOrdMeasureNumberList() {
        List<String> numbers = new ArrayList<>();
        // Keeps entry order; calculated measures and measures of any other type are left out.
        measureMap.values().stream().filter(Measure::isOrdMeasure).forEach(m -> numbers.add(m.getNumber()));
        return numbers;
    }

    public List<String> getMeasureNumberList() {
        return new ArrayList<>(measureMap.keySet());
    }
}
