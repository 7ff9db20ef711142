/*
 * Builds an ordered map from dimension number to IMDimension out of an index model's dimension
 * entry. The model is either passed in or loaded by id from the cache. Organization dimensions go
 * in first and all others follow in row order. getPeriodDim scans this map for the first period
 * dimension and returns null when there is none.
 */
package kd.fi.psa.common.diagnosis.data.indexmodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.diagnosis.model.Dimension;

/**
 * 指标模型（psa_indexmodel）的维度，按维度编码，组织维度在前
 */
public class IndexModelDimension {

    private final LinkedHashMap<String, IMDimension> dimensionMap = new LinkedHashMap<>();

    public IndexModelDimension(Long modelId) {
        this(BusinessDataServiceHelper.loadSingleFromCache(modelId, "psa_indexmodel"));
    }

    public IndexModelDimension(DynamicObject model) {
        List<IMDimension> others = new ArrayList<>();
        for (DynamicObject row : model.getDynamicObjectCollection("dimensionentry")) {
            DynamicObject dimensionDy = row.getDynamicObject("dimension");
            if (dimensionDy == null) {
                continue;
            }
            String necessityDim = row.getString("necessitydim");
            DimensionNecessityEnum necessity = null;
            // The necessity stays null when the row's code matches no DimensionNecessityEnum code,
            // including a blank code.
            for (DimensionNecessityEnum e : DimensionNecessityEnum.values()) {
                if (e.getCode().equals(necessityDim)) {
                    necessity = e;
                }
            }
            IMDimension imDimension = new IMDimension(new Dimension(dimensionDy), necessity);
            // Deferring non-organization rows keeps organization first whatever the row order:
            // rows period P, org O and other X give the map order O, P, X.
            if (necessity == DimensionNecessityEnum.ORG) {
                dimensionMap.put(imDimension.getDimension().getNumber(), imDimension);
            } else {
                others.add(imDimension);
            }
        }
        for (IMDimension imDimension : others) {
            dimensionMap.put(imDimension.getDimension().getNumber(), imDimension);
        }
    }

    /**
     * The live map is returned, so changes made by callers alter this object.
     */
    public LinkedHashMap<String, IMDimension> getDimensionMap() {
        return dimensionMap;
    }

    public Dimension getPeriodDim() {
        for (IMDimension imDimension : dimensionMap.values()) {
            if (imDimension.getNecessity() == DimensionNecessityEnum.PERIOD) {
                return imDimension.getDimension();
            }
        }
        return null;
    }
}
