// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    /** One row per permitted org (id, number, name). */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult result, boolean flag) {
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", result.getHasPermOrgs())});
    }

    /**
     * Shows the nodes (parent id "0" is the top level), fills each node's long number (the ids from
     * the top down, joined with ".") and keeps the node list in the page cache under "treenodes_" + tree key.
     */
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache pageCache, boolean flag) {
        Map<String, TreeNode> byId = new HashMap<>();
        for (TreeNode node : nodes) {
            byId.putIfAbsent(node.getId(), node);
        }
        for (TreeNode node : nodes) {
            StringBuilder longNumber = new StringBuilder(String.valueOf(node.getId()));
            TreeNode parent = byId.get(node.getParentid());
            for (int depth = 0; parent != null && parent != node && depth < nodes.size(); depth++) {
                longNumber.insert(0, parent.getId() + ".");
                parent = "0".equals(parent.getParentid()) ? null : byId.get(parent.getParentid());
            }
            node.setLongNumber(longNumber.toString());
        }
        treeView.addNodes(nodes);
        pageCache.put(cacheKey(treeView), JSON.toJSONString(nodes));
    }

    /** The cached nodes of that tree (empty when none). */
    public static List<TreeNode> getTreeNodes(IPageCache pageCache, TreeView treeView) {
        String json = pageCache.get(cacheKey(treeView));
        return json == null ? new java.util.ArrayList<TreeNode>() : JSON.parseArray(json, TreeNode.class);
    }

    /** The cached node of that tree, or null for an unknown or null id. */
    public static TreeNode getTreeNode(IPageCache pageCache, TreeView treeView, String id) {
        if (id == null) {
            return null;
        }
        for (TreeNode node : getTreeNodes(pageCache, treeView)) {
            if (id.equals(node.getId())) {
                return node;
            }
        }
        return null;
    }

    /** Focuses the node and fires the tree's click listeners with it. */
    public static void checkNode(IPageCache pageCache, TreeView treeView, String id) {
        TreeNode node = getTreeNode(pageCache, treeView, id);
        if (node == null) {
            return;
        }
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    private static String cacheKey(TreeView treeView) {
        return "treenodes_" + treeView.getKey();
    }
}
