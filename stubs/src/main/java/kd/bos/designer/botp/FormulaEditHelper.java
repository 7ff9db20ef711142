/* Stand-in for the host platform: helps the formula and condition editors: a clicked field of the field
 * tree is appended to the expression (a node that groups other nodes is not a field and is not added). */
package kd.bos.designer.botp;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

public class FormulaEditHelper {
    public static void insertExpression(IFormView view, String treeKey, String expressionKey, String nodeId) {
        TreeView tree = view.getControl(treeKey);
        TreeNode node = tree.getRoot() == null ? null : tree.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        if (node == null || node.getChildren() != null && !node.getChildren().isEmpty()) {
            return;
        }
        String expression = (String) view.getModel().getValue(expressionKey);
        view.getModel().setValue(expressionKey, expression == null || expression.trim().isEmpty() ? nodeId : expression.trim() + " " + nodeId);
    }
}
