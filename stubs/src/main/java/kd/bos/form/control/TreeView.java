/* Stand-in for the host platform: a tree control; it keeps its nodes and state for the page to print. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void deleteAllNodes() {
        state().remove("root");
        expanded().clear();
    }

    private Set<String> expanded() {
        @SuppressWarnings("unchecked")
        Set<String> set = (Set<String>) state().computeIfAbsent("expanded", k -> new LinkedHashSet<String>());
        return set;
    }

    public void addNode(TreeNode root) {
        state().put("root", root);
    }

    public TreeNode getRoot() {
        return (TreeNode) state().get("root");
    }

    public void expand(String nodeId) {
        expanded().add(nodeId);
    }

    public void focusNode(TreeNode node) {
        state().put("focus", node.getId());
    }

    public void updateNodes(List<TreeNode> nodes) {
        TreeNode root = getRoot();
        for (TreeNode n : nodes) {
            TreeNode shown = root == null ? null : root.getTreeNode(n.getId(), Integer.MAX_VALUE);
            if (shown != null) {
                shown.setColor(n.getColor());
            }
        }
    }

    public void setRootVisible(boolean visible) {
        state().put("rootVisible", visible);
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        treeState.getCheckedNodeIds().clear();
        for (TreeNode n : nodes) {
            if (n != null) {
                treeState.getCheckedNodeIds().add(n.getId());
            }
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The user selected these nodes. */
    public void select(List<String> ids) {
        treeState.getSelectedNodeId().clear();
        treeState.getSelectedNodeId().addAll(ids);
        state().put("selected", new ArrayList<>(ids));
        for (String id : ids) {
            TreeNodeEvent e = new TreeNodeEvent(this, id);
            for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
                l.treeNodeClick(e);
            }
        }
    }
}
