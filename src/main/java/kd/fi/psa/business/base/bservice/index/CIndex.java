/*
 * Composite index: its formula is expanded down to basic indexes and each is loaded by number
 * within the same system. Dimensions are those shared by all base indexes, while organization and
 * period come from the first one. getBaseIndexes loads the base indexes again on every call, so
 * getDimensions, getOrg and getPeriod each re-expand the formula.
 */
package kd.fi.psa.business.base.bservice.index;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.formula.FormulaEngine;
import kd.fi.psa.business.base.formula.node.ExpressionNode;

/**
 * 复合指标：按公式（indexformula）由其他指标算得；其维度为公式所含各基础指标共有的维度
 */
public class CIndex extends Index {

    public CIndex(DynamicObject dynamic) {
        super(dynamic);
    }

    public ExpressionNode getBaseExpression() {
        // Expands the formula recursively so composite terms are replaced by their own formulas,
        // scoped to this index's system.
        return FormulaEngine.recurseParseToBase(dynamic.getString("indexformula"), getSystemPk());
    }

    /**
     * 公式展开到底的基础指标
     */
    public List<EIndex> getBaseIndexes() {
        List<EIndex> indexes = new ArrayList<>();
        // Each variable number is matched by number and system, so the same number in another
        // system is not picked up.
        for (String number : FormulaEngine.parseVariableNodes(getBaseExpression())) {
            indexes.add(new EIndex(BusinessDataServiceHelper.loadSingleFromCache("psa_fasindex",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("system", "=", getSystemPk())})));
        }
        return indexes;
    }

    @Override
    public List<Dimension> getDimensions() {
        // Intersection by Dimension equality: bases with {org, period, X} and {org, period, Y}
        // give {org, period}.
        List<Dimension> common = null;
        for (EIndex index : getBaseIndexes()) {
            if (common == null) {
                common = new ArrayList<>(index.getDimensions());
            } else {
                common.retainAll(index.getDimensions());
            }
        }
        // A formula with no base indexes has no dimensions.
        return common == null ? new ArrayList<>() : common;
    }

    @Override
    public Dimension getOrg() {
        List<EIndex> indexes = getBaseIndexes();
        // The first base index decides; null when the formula has no base index.
        return indexes.isEmpty() ? null : indexes.get(0).getOrg();
    }

    @Override
    public Dimension getPeriod() {
        List<EIndex> indexes = getBaseIndexes();
        return indexes.isEmpty() ? null : indexes.get(0).getPeriod();
    }
}
