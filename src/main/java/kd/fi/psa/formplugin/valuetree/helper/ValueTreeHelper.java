/*
 * Holds static checks and query helpers for value-tree settings. One check rejects an index
 * formula that uses any operator other than "+" when composition analysis is selected, and tells
 * the user why. The other helper builds a date-range QFilter that includes both end days.
 */
package kd.fi.psa.formplugin.valuetree.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.diagnosis.data.DateRange;
import kd.fi.psa.common.diagnosis.enums.AnalysisTypeEnum;

public class ValueTreeHelper {

    /**
     * The formula JSON is parsed only when composition analysis is among the selected types. If
     * the check fails, an OK-only confirm box shows the reason and the method returns false, so
     * the caller should stop saving.
     */
    public static boolean checkValueTreeParamValid(IFormView view, DynamicObjectCollection analysisTypes, String indexDataInfo) {
        boolean hasCompositionAnalysis = analysisTypes.stream().anyMatch(dy -> AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(dy.getString("fbasedataid.number")));
        if (hasCompositionAnalysis && containsNonPlusOperator(JSONArray.parseArray(indexDataInfo))) {
            view.showConfirm(ResManager.loadKDString("系统检测存在除‘+’以外运算符，请修改。",
                            "FrontMessageHelper_0", "fi-psa-formplugin", new Object[0]),
                    ResManager.loadKDString("分析方法勾选了‘构成分析’，指标运算符只允许使用‘+’，请修改指标关系，或取消勾选构成分析方法，再执行保存。",
                            "FrontMessageHelper_1", "fi-psa-formplugin", new Object[0])
                    , MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return false;
        }
        return true;
    }

    /**
     * Walks the node tree depth-first through "children" arrays. An operator node whose value is
     * anything but "+", including a missing value, counts as a hit. For example,
     * [{type:"operator",value:"+"},{children:[{type:"operator",value:"-"}]}] returns true at the
     * nested "-". Null nodes and empty or missing child lists are skipped.
     */
    private static boolean containsNonPlusOperator(JSONArray nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return false;
        }
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node == null) continue;

            if ("operator".equals(node.getString("type"))) {
                String value = node.getString("value");
                if (!"+".equals(value)) {
                    return true;
                }
            }

            if (containsNonPlusOperator(node.getJSONArray("children"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when neither bound is set, so callers must handle a missing filter. The end
     * date is made inclusive by testing "< end plus one day", which also covers datetime values
     * later on the end day.
     */
    public static QFilter timeSection(String property, DateRange dateRange) {
        LocalDate startDate = dateRange.getStartLocalDate();
        LocalDate endDate = dateRange.getEndLocalDate();
        if (startDate == null && endDate == null) {
            return null;
        }
        if (startDate != null && endDate != null) {
            // 前闭后开
            return QFilter.of(property + " >= ? and " + property + " < ?", startDate, endDate.plusDays(1));
        }
        if (startDate != null) {
            return QFilter.of(property + " >= ?", startDate);
        }
        return QFilter.of(property + " < ?", endDate.plusDays(1));
    }
}
