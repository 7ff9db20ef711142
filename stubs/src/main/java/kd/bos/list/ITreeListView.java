/* Stand-in for the host platform: the tree part of a tree list page. */
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();

    /** Reloads the list rows under the node. */
    void refreshTreeNode(String nodeId);
}
