/* Stand-in for the host platform: a tree list's tree model; its query parameters ("order") order the list rows. */
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {
    private final GroupProp groupProp;
    private final TreeNode root;
    private Object currentNodeId;
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(GroupProp groupProp, TreeNode root) {
        this.groupProp = groupProp;
        this.root = root;
        this.currentNodeId = root.getId();
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
