/*
 * Carries the flat node list from EntityTreeUtil.getEntityFieldNodes, which buildBillTree can link
 * into a tree by parent id.
 */
package kd.fi.psa.common.base.util;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树的节点（平铺，以 parentid 相连）
 */
public class EntityFieldTreeResult {
    private final List<TreeNode> nodes;

    public EntityFieldTreeResult(List<TreeNode> nodes) {
        this.nodes = nodes;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }
}
