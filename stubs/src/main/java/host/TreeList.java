/* Stand-in for the host platform: the group tree of a tree list (design key "treeGroup": the list entity's
 * group field). The tree holds the group entity's rows under a root "0" (by their "parent" where the group
 * has one); the rows shown are those of the current node's group (all under the root), ordered by the tree
 * model's "order" query parameter. Its controls: "treeview", and the toolbar buttons btnnew, btnedit, btndel. */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public final class TreeList implements ITreeListView {
    private final ListView view;
    private final String groupField;
    private final TreeListModel model;

    TreeList(ListView view, String groupField) {
        this.view = view;
        this.groupField = groupField;
        GroupProp prop = (GroupProp) view.getDesign().type.getProperty(groupField);
        TreeNode root = new TreeNode("", "0", "全部");
        Map<String, TreeNode> nodes = new HashMap<>();
        List<DynamicObject> groups = Query.find(prop.getBaseEntityId(), new QFilter[0], "id", -1);
        for (DynamicObject g : groups) {
            nodes.put(String.valueOf(g.getPkValue()), new TreeNode("", String.valueOf(g.getPkValue()), Render.value(g)));
        }
        for (DynamicObject g : groups) {
            DynamicObject parent = g.getDataEntityType().getProperty("parent") == null ? null : g.getDynamicObject("parent");
            TreeNode node = nodes.get(String.valueOf(g.getPkValue()));
            TreeNode under = parent == null ? root : nodes.getOrDefault(String.valueOf(parent.getPkValue()), root);
            node.setParentid(under.getId());
            under.addChild(node);
        }
        model = new TreeListModel(prop, root);
    }

    public TreeListModel getModel() {
        return model;
    }

    @Override
    public TreeView getTreeView() {
        return view.getControl("treeview");
    }

    @Override
    public void refreshTreeNode(String nodeId) {
        model.setCurrentNodeId(nodeId);
        RefreshNodeEvent e = new RefreshNodeEvent(getTreeView(), nodeId);
        fire(p -> p.refreshNode(e));
        view.refresh();
    }

    /** The rows of the current node's group, in the order the tree model asks. */
    void filter(List<QFilter> filters) {
        if (!model.getRoot().getId().equals(String.valueOf(model.getCurrentNodeId()))) {
            filters.add(new QFilter(groupField, "=", Long.valueOf(String.valueOf(model.getCurrentNodeId()))));
        }
    }

    String order() {
        Object order = model.getQueryParas().get("order");
        return order == null ? null : String.valueOf(order);
    }

    /** The tree's controls: a node click refreshes that node; a toolbar button goes to treeToolbarClick. */
    Control control(String key) {
        if ("treeview".equals(key)) {
            TreeView tree = new TreeView();
            tree.addTreeNodeClickListener(e -> refreshTreeNode(String.valueOf(e.getNodeId())));
            return tree;
        }
        if ("btnnew".equals(key) || "btnedit".equals(key) || "btndel".equals(key)) {
            Button button = new Button();
            button.addClickListener(new kd.bos.form.control.events.ClickListener() {
                @Override
                public void click(EventObject evt) {
                    BeforeClickEvent e = new BeforeClickEvent(evt.getSource());
                    fire(p -> p.treeToolbarClick(e));
                }
            });
            return button;
        }
        return null;
    }

    private void fire(java.util.function.Consumer<AbstractTreeListPlugin> event) {
        view.fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    /** The tree's lines: each node under the root, indented by level, the current one marked. */
    List<String> render() {
        List<String> lines = new ArrayList<>();
        model.getRoot().iterate(Integer.MAX_VALUE, n -> {
            if (n != model.getRoot()) {
                int level = 0;
                for (TreeNode p = n; !p.getParentid().equals(model.getRoot().getId()); level++) {
                    p = model.getRoot().getTreeNode(p.getParentid(), Integer.MAX_VALUE);
                }
                lines.add("  tree " + (n.getId().equals(String.valueOf(model.getCurrentNodeId())) ? "* " : "  ")
                    + new String(new char[level * 2]).replace('\0', ' ') + n.getId() + " " + n.getText());
            }
        });
        return lines;
    }
}
