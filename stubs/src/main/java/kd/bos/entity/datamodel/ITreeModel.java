/* Stand-in for the host platform: the group tree of a tree list: its group field, root and current node. */
package kd.bos.entity.datamodel;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    GroupProp getGroupProp();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();
}
