/*
 * Builds a tree in the view's "membertreeap" TreeView and lets the user search it by text through
 * "searchap", then step through the matches with the "imageup" and "imagedown" controls. The whole
 * tree is kept as JSON in the page cache. Each operation reads it back, changes node color or
 * opened state, pushes the change to the TreeView and writes it back again. initTree must run
 * first, because search, stepping and getSelectedNodes all read the cached root. A search also
 * caches its matches and the index of the focused one, which the up and down controls move.
 */
package kd.fi.psa.formplugin.system.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;

public class TreeAPSearchFocus {

    private final IFormView view;

    private static final String ROOT_ID = "##rootNode##";

    /**
     * Marks the focused match; "" clears the mark.
     */
    private static final String focusColor = "#fc8055";

    /**
     * 缓存树形结构
     */
    private static final String CACHE_TREE_ROOT = "treeroot";

    /**
     * JSON array of the nodes matched by the last search, in tree order.
     */
    private static final String CACHE_MATCH_NODES = "searchMatchList";

    /**
     * Index into the cached match array of the node now focused.
     */
    private static final String CACHE_FOCUS = "focusIndex";


    private final TreeView treeView;

    private final Search search;

    public TreeAPSearchFocus(IFormView view) {
        this.view = view;
        this.treeView = view.getControl("membertreeap");
        this.search = view.getControl("searchap");
    }

    public IFormView getView() {
        return this.view;
    }

    public IPageCache getPageCache() {
        return this.view.getPageCache();
    }

    /**
     * Only the Enter handler is attached here; the host form must forward its own clicks to
     * click().
     */
    public void registerListener() {
        this.search.addEnterListener(evt -> {
            String text = evt.getText();
            // Text made only of spaces counts as empty, since it would trim to "" and match every
            // node that has text.
            if (text == null || "".equals(text.trim())) {
                getView().showTipNotification(ResManager.loadKDString("请输入编号或名称后按回车键。", "TreeAPSearchFocus_0", "fi-psa-formplugin", new Object[0]));
                return;
            }
            search(evt.getText().trim());
        });
    }

    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "imageup" :
            case "imagedown": {
                String matchNodesText = getPageCache().get(CACHE_MATCH_NODES);
                if (StringUtils.isEmpty(matchNodesText)) {
                    getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TreeAPSearchFocus_1", "fi-psa-formplugin", new Object[0]));
                    return;
                }
                TreeNode[] matchNodes = SerializationUtils.fromJsonString(matchNodesText, TreeNode[].class);
                // search writes the focus index together with the match list, so it is present
                // whenever the list is.
                int prefocus = SerializationUtils.fromJsonString(getPageCache().get(CACHE_FOCUS), Integer.class);
                TreeNode preNode = matchNodes[prefocus];
                int newfocus;
                // Moves one match at a time, e.g. with 3 matches and focus 2, down prompts that
                // this is the last one and up moves focus to 1.
                if ("imageup".equals(key)) {
                    if (0 == prefocus) {
                        getView().showTipNotification(ResManager.loadKDString("当前选中的数据是第一条内容。", "TreeAPSearchFocus_2", "fi-psa-formplugin", new Object[0]));
                        return;
                    }
                    newfocus = prefocus - 1;
                } else {
                    if (matchNodes.length - 1 == prefocus) {
                        getView().showTipNotification(ResManager.loadKDString("当前选中的数据是最后一条内容。", "TreeAPSearchFocus_3", "fi-psa-formplugin", new Object[0]));
                        return;
                    }
                    newfocus = prefocus + 1;
                }
                TreeNode root = getRootTreeNode();
                preNode = root.getTreeNode(preNode.getId(), Integer.MAX_VALUE);
                preNode.setColor("");
                TreeNode newNode = root.getTreeNode(matchNodes[newfocus].getId(), Integer.MAX_VALUE);
                newNode.setColor(focusColor);
                // Closed nodes on the path to the new match that have children are opened, so the
                // match becomes visible.
                List<TreeNode> childPathNodes = root.getChildPathNodes(newNode.getId());
                for (TreeNode node : childPathNodes) {
                    List<TreeNode> children = node.getChildren();
                    if (children != null && children.size() > 0 && !node.isExpend()) {
                        node.setIsOpened(true);
                        treeView.expand(node.getId());
                    }
                }
                treeView.focusNode(newNode);
                // Only the two nodes whose color changed are refreshed.
                treeView.updateNodes(Arrays.asList(preNode, newNode));
                // Checks the nodes of the cached tree again using the ids the view reports as
                // checked.
                rechecked(root);
                getPageCache().put(CACHE_FOCUS, String.valueOf(newfocus));
                getPageCache().put(CACHE_TREE_ROOT, SerializationUtils.toJsonString(root));
            }
            break;
        }
    }

    private void search(String text) {
        TreeNode root = getRootTreeNode();
        List<TreeNode> matchNodes = new ArrayList<>();
        // Depth is capped at 100 levels. Matches are collected with each node before its children,
        // so index 0 is the first match in tree order.
        getTreeNodeListByText(root, matchNodes, text, 100);
        if (matchNodes.size() > 0) {
            // Only the nodes on the path to the first match are opened.
            Set<TreeNode> alltreeNodes = new HashSet<>(root.getChildPathNodes(matchNodes.get(0).getId()));
            for (TreeNode treeNode : alltreeNodes) {
                List<TreeNode> children = treeNode.getChildren();
                if (children != null && children.size() > 0) {
                    treeNode.setIsOpened(true);
                    treeView.expand(treeNode.getId());
                }
            }
            //首次聚焦，更新界面
            List<TreeNode> updateNode = new ArrayList<>(2);
            // Colors the first match and clears every other node that carries a color, such as the
            // focus of an earlier search, collecting just those nodes for the refresh.
            root.iterate(100, node -> {
                if (node.getId().equals(matchNodes.get(0).getId())) {
                    node.setColor(focusColor);
                    updateNode.add(node);
                } else if (node.getColor() != null) {
                    node.setColor("");
                    updateNode.add(node);
                }
            });
            treeView.focusNode(matchNodes.get(0));
            treeView.updateNodes(updateNode);
            rechecked(root);
            // Each new search starts again at the first match.
            getPageCache().put(CACHE_FOCUS, "0");
            getPageCache().put(CACHE_MATCH_NODES, SerializationUtils.toJsonString(matchNodes.toArray()));
            getPageCache().put(CACHE_TREE_ROOT, SerializationUtils.toJsonString(root));
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeAPSearchFocus_4", "fi-psa-formplugin", new Object[0]));
        }
    }

    /**
     * 根据文本内容获取treeNodeList
     *
     * @param node      根节点
     * @param treeNodes 返回值list
     * @param text      搜索文本
     * @param maxLevel  最大层级
     */
    public void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text, int maxLevel) {
        // Case-insensitive substring test, e.g. "ab" matches "xABy"; nodes with null text never
        // match.
        if (node.getText() != null && node.getText().toLowerCase().contains(text.toLowerCase())) {
            treeNodes.add(node);
        }
        // At maxLevel 0 the node itself is still tested, but its children are not visited.
        if (maxLevel > 0 && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text, maxLevel - 1);
            }
        }
    }

    public TreeNode getRootTreeNode() {
        return SerializationUtils.fromJsonString(getPageCache().get(CACHE_TREE_ROOT), TreeNode.class);
    }

    public void initTree(Map<String, TreeNode> nodeMap) {
        // Synthetic root that collects the top-level nodes; it is hidden below.
        TreeNode rootNode = new TreeNode("", ROOT_ID, ROOT_ID);
        Collection<TreeNode> values = nodeMap.values();
        // A node whose parent id is not a key of the map becomes top-level. The map's iteration
        // order sets the order of siblings.
        for (TreeNode node : values) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            } else {
                rootNode.addChild(node);
            }
        }
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());
        //默认展开一级、二级
        expand(rootNode, 2);
        //隐藏根节点，根节点为空
        treeView.setRootVisible(false);
        // Caches the built tree, which every later operation reads back.
        getPageCache().put(CACHE_TREE_ROOT, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * 恢复选中节点
     */
    private void rechecked(TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>(10);
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        for (String id : checkedNodeIds) {
            TreeNode node = root.getTreeNode(id, Integer.MAX_VALUE);
            nodes.add(node);
        }
        treeView.checkNodesWithoutChild(nodes);
    }

    private void expand(TreeNode rootNode, int level) {
        if (level > 0) {
            List<TreeNode> children = rootNode.getChildren();
            // With level 2 from the root, the top-level nodes and their children are opened. A
            // node with 20 or more children is neither opened nor descended into.
            if (children != null && children.size() < 20) {
                for (TreeNode child : children) {
                    treeView.expand(child.getId());
                    expand(child, level - 1);
                }
            }
        }
    }

    /**
     * With all=true, every node under the synthetic root is returned (down to 100 levels per
     * top-level node) and the root itself is left out. Otherwise only nodes whose ids the view
     * reports as selected are returned. Either way the order is each node before its children.
     */
    public List<TreeNode> getSelectedNodes(boolean all) {
        List<TreeNode> selectedNodes = new ArrayList<>();
        // When all is true the set is never consulted, so the empty set is enough.
        Set<String> ids = all ? Collections.emptySet() : new HashSet<>(treeView.getTreeState().getSelectedNodeId());
        TreeNode rootTreeNode = getRootTreeNode();
        for (TreeNode child : rootTreeNode.getChildren()) {
            child.iterate(100, treeNode -> {
                if (all || ids.contains(treeNode.getId())) {
                    selectedNodes.add(treeNode);
                }
            });
        }
        return selectedNodes;
    }


}
