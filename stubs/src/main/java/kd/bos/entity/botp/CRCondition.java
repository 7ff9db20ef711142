/* Stand-in for the host platform: a condition of the designer: an expression (with its translation) and
 * the rows of a filter grid (with their filter text). */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private String expression;
    private String exprDesc;
    private FilterCondition filterCondition;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** The expression's translation and the filter text, joined by AND. */
    public String getDescription() {
        String filter = filterCondition == null ? null : filterCondition.getFilter();
        boolean hasExpr = exprDesc != null && !exprDesc.isEmpty();
        boolean hasFilter = filter != null && !filter.isEmpty();
        return hasExpr && hasFilter ? exprDesc + " AND " + filter : hasExpr ? exprDesc : hasFilter ? filter : "";
    }
}
