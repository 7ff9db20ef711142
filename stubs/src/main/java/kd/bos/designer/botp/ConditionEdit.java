/* Stand-in for the host platform: the designer's condition editor. The page has a field tree (tv_fields,
 * from the "treenodes" parameter), an expression (fexpression) and a filter grid (ffiltergrid) on the
 * entity of the "entitynumber" parameter; it opens the condition (CRCondition JSON) of the "formula"
 * parameter. A clicked field is added to the expression; OK checks the expression and returns the
 * condition as JSON. */
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {

    private String param(String key) {
        Object value = getView().getFormShowParameter().getCustomParam(key);
        return value == null || String.valueOf(value).trim().isEmpty() ? null : String.valueOf(value);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        TreeView tree = getControl("tv_fields");
        tree.addTreeNodeClickListener(this);
    }

    /** The filter grid offers every field of the entity. */
    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = param("entitynumber");
        if (entityNumber != null) {
            FilterGrid grid = getControl("ffiltergrid");
            grid.setEntityNumber(entityNumber);
            grid.setFilterColumns(new EntityTypeUtil().getFilterColumns(EntityMetadataCache.getDataEntityType(entityNumber)));
        }
    }

    /** Shows the field tree, and the condition being edited when the page first binds. */
    @Override
    public void afterBindData(EventObject e) {
        String treeNodes = param("treenodes");
        if (treeNodes != null) {
            TreeView tree = getControl("tv_fields");
            tree.deleteAllNodes();
            tree.addNode(SerializationUtils.fromJsonString(treeNodes, TreeNode.class));
        }
        String json = param("formula");
        if (json != null && getPageCache().get("conditionshown") == null) {
            getPageCache().put("conditionshown", "true");
            CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
            getModel().setValue("fexpression", condition.getExpression());
            if (condition.getFilterCondition() != null) {
                ((FilterGrid) getControl("ffiltergrid")).SetValue(condition.getFilterCondition());
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", String.valueOf(e.getNodeId()));
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        CRCondition condition = new CRCondition();
        String expression = (String) getModel().getValue("fexpression");
        condition.setExpression(expression);
        condition.setExprDesc(expression == null || expression.trim().isEmpty() ? "" : tranExpression(expression));
        FilterGrid grid = getControl("ffiltergrid");
        FilterCondition filter = grid.getFilterGridState().getFilterCondition();
        if (grid.getEntityNumber() != null && !filter.getFilterRow().isEmpty()) {
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(grid.getEntityNumber()), filter, true);
            builder.buildFilter(false);
            filter.setFilter(builder.getFilterObject().getFilter());
        }
        condition.setFilterCondition(filter);
        if (condition.getDescription().isEmpty()) {
            getView().showTipNotification("请设置条件。");
            return;
        }
        getView().returnDataToParent(SerializationUtils.toJsonString(condition));
        getView().close();
    }

    /** The condition of a JSON text (expression and filter rows); a new one when there is none. */
    protected CRFormula deserialize(String json) {
        CRFormula formula = json == null || json.trim().isEmpty() ? null : SerializationUtils.fromJsonString(json, CRFormula.class);
        return formula == null ? new CRFormula() : formula;
    }

    /** Shows a condition: its expression and its filter rows. */
    protected void setFormulaObj(CRFormula formula) {
        getModel().setValue("fexpression", formula.getExpression());
        if (formula.getFilterCondition() != null) {
            ((FilterGrid) getControl("ffiltergrid")).SetValue(formula.getFilterCondition());
        }
    }

    /** Takes the edited expression and the filter grid's rows (with their filter text) into the condition. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue("fexpression"));
        FilterGrid grid = getControl("ffiltergrid");
        FilterCondition filter = grid.getFilterGridState().getFilterCondition();
        if (grid.getEntityNumber() != null && !filter.getFilterRow().isEmpty()) {
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(grid.getEntityNumber()), filter, true);
            builder.buildFilter(false);
            filter.setFilter(builder.getFilterObject().getFilter());
        }
        formula.setFilterCondition(filter);
    }

    /** The expression's translation, or empty for no expression. */
    protected String tranFormula(CRFormula formula) {
        String expression = formula.getExpression();
        return expression == null || expression.trim().isEmpty() ? "" : tranExpression(expression);
    }

    /** The expression with field captions (empty for none); a syntax error or unknown field throws. */
    protected String tranExpression(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            // a condition may have filter rows only
            return "";
        }
        return host.Expressions.translate(param("entitynumber"), expression, true);
    }
}
