// Stand-in for the host platform: a tree view: the nodes a plug-in adds, the focused node (recorded on the view)
// and the node-click listeners it fires when a node is clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.standin.Host;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
        view.updateControlState(key, "nodes", count(nodes));
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNode = null;
        view.updateControlState(key, "nodes", 0);
        view.updateControlState(key, "focus", null);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNode = node;
        view.updateControlState(key, "focus", node == null ? null : node.getText());
    }

    public void expand(String nodeId) {
        view.updateControlState(key, "expanded", nodeId);
    }

    /** Fires the node-click listeners, as when the user clicks the node. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The nodes shown, root level first. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node with this id, or else with this text, anywhere in the tree; null when none. */
    public TreeNode find(String idOrText) {
        for (TreeNode n : flatten(nodes, new ArrayList<>())) {
            if (idOrText.equals(n.getId())) {
                return n;
            }
        }
        for (TreeNode n : flatten(nodes, new ArrayList<>())) {
            if (idOrText.equals(n.getText())) {
                return n;
            }
        }
        return null;
    }

    /** The user clicks a node (by id or text): it is focused, then the listeners fire. */
    public void click(String idOrText) {
        TreeNode n = find(idOrText);
        if (n == null) {
            throw new IllegalArgumentException("No node " + idOrText + " in tree " + key);
        }
        focusNode(n);
        Host.get().log((FormView) view, "tree " + key + " click " + n.getText());
        treeNodeClick(n.getParentid(), n.getId());
    }

    private static List<TreeNode> flatten(List<TreeNode> list, List<TreeNode> out) {
        for (TreeNode n : list) {
            out.add(n);
            if (n.getChildren() != null) {
                flatten(n.getChildren(), out);
            }
        }
        return out;
    }

    private static int count(List<TreeNode> list) {
        return flatten(list, new ArrayList<>()).size();
    }

    /** What the client reports of the tree: the focused node. */
    public static class TreeState {
        private TreeNode focusNode;

        public Map<String, Object> getFocusNode() {
            if (focusNode == null) {
                return null;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", focusNode.getId());
            m.put("parentid", focusNode.getParentid());
            m.put("text", focusNode.getText());
            return m;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : focusNode.getId();
        }
    }
}
