/* Stand-in for the host platform: the list of a base data grouped in a tree. The list's entity has a
 * group field ("group:<group entity>"); the tree "treeview" shows the groups under the root "0" by their
 * parent, and choosing a node shows the rows of that group and the groups below it. The tree's toolbar
 * buttons btnnew, btnedit and btndel add a group under the chosen node (the new group's parent comes in
 * the show parameter "tree_parent_id"), edit it or delete it. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class TemplateGroupBaseDataPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    public static final String ROOT = "0";
    private final TreeModel treeModel = new TreeModel();

    private class TreeModel implements ITreeModel {
        private Object currentNodeId = ROOT;

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            currentNodeId = nodeId;
        }

        @Override
        public TreeNode getRoot() {
            TreeNode root = new TreeNode("", ROOT, "全部");
            String entity = getGroupProp().getBaseEntityId();
            List<DynamicObject> groups = QueryServiceHelper.query(entity, "id,number,name,parent", new QFilter[0], "number");
            addChildren(root, groups);
            return root;
        }

        private void addChildren(TreeNode node, List<DynamicObject> groups) {
            for (DynamicObject g : groups) {
                String parent = g.get("parent") == null || "0".equals(String.valueOf(g.get("parent"))) ? ROOT : String.valueOf(g.get("parent"));
                if (parent.equals(node.getId())) {
                    TreeNode child = new TreeNode(node.getId(), String.valueOf(g.get("id")), g.getString("name"));
                    node.addChild(child);
                    addChildren(child, groups);
                }
            }
        }

        @Override
        public GroupProp getGroupProp() {
            for (IDataEntityProperty p : getView().getModel().getDataEntityType().getProperties()) {
                if (p instanceof GroupProp) {
                    return (GroupProp) p;
                }
            }
            throw new IllegalStateException("the list's entity has no group field");
        }
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getView().getControl("treeview");
        tree.addTreeNodeClickListener(this);
        addClickListeners("btnnew", "btnedit", "btndel");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView tree = getView().getControl("treeview");
        tree.deleteAllNodes();
        tree.addNode(treeModel.getRoot());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(String.valueOf(e.getNodeId()));
        ((IListView) getView()).refresh();
    }

    /** The rows of the chosen group and the groups below it. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String current = String.valueOf(treeModel.getCurrentNodeId());
        if (!ROOT.equals(current)) {
            List<Object> ids = new ArrayList<>();
            collect(find(treeModel.getRoot(), current), ids);
            e.getQFilters().add(new QFilter(treeModel.getGroupProp().getName(), "in", ids));
        }
    }

    private static TreeNode find(TreeNode node, String id) {
        if (node.getId().equals(id)) {
            return node;
        }
        for (TreeNode child : children(node)) {
            TreeNode found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<TreeNode> children(TreeNode node) {
        return node.getChildren() == null ? new ArrayList<>() : node.getChildren();
    }

    private static void collect(TreeNode node, List<Object> ids) {
        if (node != null) {
            ids.add(Long.valueOf(node.getId()));
            children(node).forEach(c -> collect(c, ids));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnnew".equals(key) || "btnedit".equals(key) || "btndel".equals(key)) {
            treeToolbarClick(new BeforeClickEvent(evt.getSource()));
        }
    }

    /** A tree toolbar button, unless a plug-in cancelled it. */
    public void treeToolbarClick(EventObject e) {
        if (e instanceof BeforeClickEvent && ((BeforeClickEvent) e).isCancel()) {
            return;
        }
        String key = ((Control) e.getSource()).getKey();
        String current = String.valueOf(treeModel.getCurrentNodeId());
        String entity = treeModel.getGroupProp().getBaseEntityId();
        if ("btnnew".equals(key) || ("btnedit".equals(key) && !ROOT.equals(current))) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId(entity);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            if ("btnnew".equals(key)) {
                parameter.setBillStatus(BillOperationStatus.ADDNEW);
                if (!ROOT.equals(current)) {
                    java.util.Map<String, Object> parent = new java.util.HashMap<>();
                    parent.put("value", current);
                    parameter.setCustomParam("tree_parent_id", parent);
                }
            } else {
                parameter.setPkId(Long.valueOf(current));
            }
            getView().showForm(parameter);
        } else if ("btndel".equals(key) && !ROOT.equals(current)) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", Long.valueOf(current))});
            treeModel.setCurrentNodeId(ROOT);
            afterBindData(e);
        }
    }
}
