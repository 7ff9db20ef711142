/*
 * Shows the same records as a read-only tree list. It hides the root and the create, edit and
 * delete buttons. After binding, it selects and refreshes the first top-level node, and every node
 * refresh sorts by id ascending.
 */
package kd.fi.psa.formplugin.basesevice.supervise;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.util.CollectionUtils;

public class EpeDbTreeListPlugin extends AbstractTreeListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Both include options and the create, edit and delete buttons are hidden, leaving no way
        // to change records from this view.
        getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow", "iscontainlower", "btnnew", "btnedit", "btndel"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Reset to false on every bind, so the hidden option cannot keep a true value.
        getModel().setValue("iscontainlower", Boolean.FALSE);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final TreeView treeView = (TreeView) this.getView().getControl("treeview");
        treeView.setRootVisible(false);

        // Acts only when the list view is the event source and the tree is grouped by a property.
        // If there are no top-level children, nothing is selected.
        if (e.getSource() instanceof ListView && getTreeModel().getGroupProp() != null) {
            TreeNode root = getTreeModel().getRoot();
            List<TreeNode> childrenNode = root.getChildren();
            if (CollectionUtils.isEmpty(childrenNode)) {
                return;
            }

            // 默认选中第一行
            String firstNodeId = childrenNode.get(0).getId();
            TreeNode treeNode = root.getTreeNode(firstNodeId);
            getTreeModel().setCurrentNodeId(firstNodeId);
            getTreeListView().getTreeView().focusNode(treeNode);

            // setCurrentNodeId and focusNode select the node; refreshTreeNode then reloads it, so
            // the list opens already filtered by that node.
            getTreeListView().refreshTreeNode(firstNodeId);


        }


    }

    /**
     * 刷新节点
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // queryParas参数
        TreeListModel model = (TreeListModel)this.getTreeModel();
        // Writes the order into the model's query parameters, so records load by ascending id.
        model.getQueryParas().put("order","id asc");
    }
}
