/* Stand-in for the host platform: one row of a value-by-condition setting: how the value is taken, the
 * condition and the formula. */
package kd.bos.entity.botp;

public class CRValByCondition {
    private String selectType;
    private CRCondition condition;
    private CRFormula formula;

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
