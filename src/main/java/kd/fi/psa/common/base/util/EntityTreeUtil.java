/*
 * Builds a flat list of TreeNode entries describing an entity's fields, then can link such a list
 * into a tree. getEntityFieldNodes emits the entity root first and then its header fields. When
 * the option asks for entries, it then emits each entry node followed by that entry's fields.
 * buildBillTree joins the nodes by matching each parentid to another node's id.
 */
package kd.fi.psa.common.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树：根为实体，其下为各字段；条件表达式中基础资料字段另有"编码""名称"子节点；可含分录及其字段
 */
public class EntityTreeUtil {

    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        MainEntityType type = option.getEntityType();
        List<TreeNode> nodes = new ArrayList<>();
        String root = type.getName();
        // The root's id is the entity name and its parent is null, which is what makes
        // buildBillTree pick it as the root.
        nodes.add(new TreeNode(null, root, type.getDisplayName().getLocaleValue()));
        addFields(nodes, root, "", type.getProperties(), option);
        if (option.isReadEntryEntity()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    nodes.add(new TreeNode(root, p.getName(), p.getDisplayName().getLocaleValue()));
                    // Entry fields take the entry name as id prefix and as parent, so field qty in
                    // entry entryentity becomes node entryentity.qty under node entryentity.
                    addFields(nodes, p.getName(), p.getName() + ".",
                        ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties(), option);
                }
            }
        }
        return new EntityFieldTreeResult(nodes);
    }

    private static void addFields(List<TreeNode> nodes, String parentId, String prefix, List<IDataEntityProperty> props,
                                  EntityFieldTreeOption option) {
        for (IDataEntityProperty p : props) {
            if (!(p instanceof FieldProp) || "id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            String id = prefix + p.getName();
            nodes.add(new TreeNode(parentId, id, p.getDisplayName().getLocaleValue()));
            // For a basedata field org under the Condition type, this adds org.number and org.name
            // as its children, labelled with the field's display name plus a code or name suffix.
            if (p instanceof BasedataProp && ExpressionType.Condition == option.getExprType()) {
                nodes.add(new TreeNode(id, id + ".number", p.getDisplayName().getLocaleValue() + ".编码"));
                nodes.add(new TreeNode(id, id + ".name", p.getDisplayName().getLocaleValue() + ".名称"));
            }
        }
    }

    /**
     * 由平铺的节点按 parentid 搭成树，返回根节点（父节点不在列表中的第一个节点）
     */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        // A node whose parent is missing from the list is not attached, and only the first such
        // node is returned as root. An empty list returns null, and for duplicate ids the last
        // node acts as parent.
        TreeNode root = null;
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }
}
