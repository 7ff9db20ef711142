/* Stand-in for the host platform: a value-by-condition setting: its rows, and a description that reads
 * "condition: formula" for each row ("NOT (condition)" when the row takes its value where the condition
 * does not hold, select type "2"). */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {
    private List<CRValByCondition> conditions = new ArrayList<>();

    public List<CRValByCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<CRValByCondition> conditions) {
        this.conditions = conditions;
    }

    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        for (CRValByCondition row : conditions) {
            String condition = row.getCondition() == null ? "" : row.getCondition().getDescription();
            sb.append(sb.length() == 0 ? "" : "; ").append("2".equals(row.getSelectType()) ? "NOT (" + condition + ")" : condition)
                .append(": ").append(row.getFormula() == null ? "" : row.getFormula().getExprTran());
        }
        return sb.toString();
    }
}
