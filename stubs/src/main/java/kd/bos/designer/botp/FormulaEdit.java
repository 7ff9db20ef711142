/* Stand-in for the host platform: the designer's formula editor. The page has a field tree (tv_fields,
 * from the "treenodes" parameter) and an expression (fexpression) over the fields of the "entitynumber"
 * parameter's entity; it opens the formula (CRFormula JSON) of the "formula" parameter. A clicked field is
 * added to the expression; a formula takes arithmetic only. */
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener {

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

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("fexpression", deserialize(param("formula")).getExpression());
    }

    @Override
    public void afterBindData(EventObject e) {
        String treeNodes = param("treenodes");
        if (treeNodes != null) {
            TreeView tree = getControl("tv_fields");
            tree.deleteAllNodes();
            tree.addNode(SerializationUtils.fromJsonString(treeNodes, TreeNode.class));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", String.valueOf(e.getNodeId()));
    }

    /** The formula of a JSON text; a new formula when there is none (or the text is "null"). */
    protected CRFormula deserialize(String json) {
        CRFormula formula = json == null || json.trim().isEmpty() ? null : SerializationUtils.fromJsonString(json, CRFormula.class);
        return formula == null ? new CRFormula() : formula;
    }

    /** Shows a formula's expression. */
    protected void setFormulaObj(CRFormula formula) {
        getModel().setValue("fexpression", formula.getExpression());
    }

    /** Takes the expression the user edited into the formula. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue("fexpression"));
    }

    /** The expression with field captions; a syntax error, an unknown field or a comparison throws. */
    protected String tranExpression(String expression) {
        return host.Expressions.translate(param("entitynumber"), expression, false);
    }

    protected String tranFormula(CRFormula formula) {
        return tranExpression(formula.getExpression());
    }
}
