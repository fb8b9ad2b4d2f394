// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    /** The nodes shown. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Makes the node the focus node. */
    public void focusNode(TreeNode node) {
        // The focus is only recorded in the tree state here; nothing on screen changes.
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
    }

    /** Clicks a node: it gets the focus and the click listeners run. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (treeState.focusNode == null || !nodeId.equals(treeState.focusNode.get("id"))) {
            Map<String, Object> focus = new HashMap<>();
            focus.put("id", nodeId);
            focus.put("parentid", parentId);
            treeState.focusNode = focus;
        }
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
