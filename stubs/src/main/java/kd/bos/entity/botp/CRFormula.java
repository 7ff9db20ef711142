/* Stand-in for the host platform: a formula of the designer: the expression over field ids and its
 * translation into captions. */
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;
    private String exprTran;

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
