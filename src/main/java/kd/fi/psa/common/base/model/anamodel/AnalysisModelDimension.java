/*
 * Indexes an analysis model's dimension entry rows by dimension number, once, at construction. It
 * keeps a full map and a map without the rows flagged hidden by default, and both keep entry
 * order. Lookups for the org, period and account dimensions scan the full map by necessity code.
 * The maps are returned directly, so callers see this object's state and can change it.
 */
package kd.fi.psa.common.base.model.anamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.model.anasystem.Dimension;

/**
 * 分析模型的维度，按维度编码
 */
public class AnalysisModelDimension {

    private final Map<String, Dimension> dimensionMap = new LinkedHashMap<>();
    private final Map<String, Dimension> dimensionNoHideMap = new LinkedHashMap<>();

    public AnalysisModelDimension(Long modelId) {
        this(BusinessDataServiceHelper.loadSingle(modelId, "psa_analysismodel"));
    }

    public AnalysisModelDimension(DynamicObject model) {
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            // Rows with no dimension selected are skipped. A dimension number seen twice keeps its
            // first position but takes the later row's Dimension.
            if (dimension != null) {
                Dimension dim = new Dimension(dimension, row.getString("necessity_dim"),
                    row.getString("field_number_tag"), row.getString("field_name"));
                dimensionMap.put(dim.getNumber(), dim);
                if (!row.getBoolean("dim_default_hide")) {
                    dimensionNoHideMap.put(dim.getNumber(), dim);
                }
            }
        }
    }

    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    /**
     * 未设为默认隐藏的维度
     */
    public Map<String, Dimension> getDimensionNoHideMap() {
        return dimensionNoHideMap;
    }

    /**
     * Returns a copy of the keys, so changing the list leaves the map intact.
     */
    public List<String> getDimensionNumberList() {
        return new ArrayList<>(dimensionMap.keySet());
    }

    private Dimension byNecessity(DimensionNecessityEnum necessity) {
        for (Dimension dimension : dimensionMap.values()) {
            // The first dimension in entry order wins; dimensions with no necessity hold null and
            // never match.
            if (necessity.getCode().equals(dimension.getNecessity())) {
                return dimension;
            }
        }
        return null;
    }

    public Dimension getOrgDim() {
        return byNecessity(DimensionNecessityEnum.ORG);
    }

    public Dimension getPeriodDim() {
        return byNecessity(DimensionNecessityEnum.PERIOD);
    }

    public Dimension getAccountDim() {
        return byNecessity(DimensionNecessityEnum.ACCOUNT);
    }
}
