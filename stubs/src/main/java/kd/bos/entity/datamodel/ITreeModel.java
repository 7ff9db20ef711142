/* Stand-in for the host platform: the group tree of a list: its root, the chosen node and the group
 * field. */
package kd.bos.entity.datamodel;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    GroupProp getGroupProp();
}
