/* Stand-in for the host platform: a formula of the designer: the expression over field ids and its
 * translation into captions; a condition editor also keeps its filter grid rows in it. */
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;
    private String exprTran;
    private kd.bos.entity.filter.FilterCondition filterCondition;

    public kd.bos.entity.filter.FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(kd.bos.entity.filter.FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
