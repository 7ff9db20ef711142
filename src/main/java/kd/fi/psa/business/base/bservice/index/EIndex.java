/*
 * Basic index: gets its data from the data source model chosen on the index record. Dimensions are
 * the chosen aggregation dimensions plus the model's organization and period, or the model's full
 * list when none are chosen; organization and period always come from the model.
 */
package kd.fi.psa.business.base.bservice.index;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.bservice.BusinessCRCondition;

/**
 * 基础指标：在模型（model）的数据上按条件（dimensioncondition_tag）聚合度量（aggmeasure）或取值公式（aggregateformula_tag）
 */
public class EIndex extends Index {

    /**
     * Resolved on first use and kept for this instance's lifetime.
     */
    private IndexSourceModel model;

    public EIndex(DynamicObject dynamic) {
        super(dynamic);
    }

    public static EIndex create(Object pk) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(pk, "psa_fasindex");
        if (dy == null) {
            throw new KDBizException(String.format("指标不存在：%s", pk));
        }
        return new EIndex(dy);
    }

    public IndexSourceModel getModel() {
        if (model == null) {
            // Throws when the index has no model selected or its model type is not supported.
            model = BusinessDynamicFactory.createIndexSourceModelByIndex(dynamic);
        }
        return model;
    }

    /**
     * 维度条件；未设时为空条件（无表达式、无过滤）
     */
    public BusinessCRCondition getCRCondition() {
        // Built from the stored tag, which may be empty.
        return new BusinessCRCondition(dynamic.getString("dimensioncondition_tag"));
    }

    /**
     * 所选维度（aggdimension）加上组织、期间；未选维度时为模型的全部维度
     */
    @Override
    public List<Dimension> getDimensions() {
        List<Dimension> dimensions = new ArrayList<>();
        java.util.Collection<DynamicObject> chosen = dynamic.getDynamicObjectCollection("aggdimension");
        if (chosen.isEmpty()) {
            // The model's list is returned as is, without adding organization or period.
            return getModel().getDimensions();
        }
        // Organization and period come first, so they lead the list in that order.
        dimensions.add(getOrg());
        dimensions.add(getPeriod());
        for (DynamicObject row : chosen) {
            Dimension dimension = Dimension.create(row.getDynamicObject("fbasedataid").getPkValue());
            // Duplicates are dropped by Dimension equality, so choosing the organization dimension
            // again does not add it twice.
            if (!dimensions.contains(dimension)) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    @Override
    public Dimension getOrg() {
        return getModel().getOrgDimension();
    }

    @Override
    public Dimension getPeriod() {
        return getModel().getPeriodDimension();
    }
}
