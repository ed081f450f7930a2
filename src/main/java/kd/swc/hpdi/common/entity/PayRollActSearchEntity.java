package kd.swc.hpdi.common.entity;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * State of one search in a collaboration-rule tree: the tree control, the text searched now and
 * last time, and the index of the last hit (-1 before the first).
 */
public class PayRollActSearchEntity {

    private List<TreeNode> treeNodeList;

    private String treeName;

    private String searchText;

    private String lastSearchText;

    private Integer currentResultIndex = -1;

    public List<TreeNode> getTreeNodeList() {
        return treeNodeList;
    }

    public void setTreeNodeList(List<TreeNode> treeNodeList) {
        this.treeNodeList = treeNodeList;
    }

    public String getTreeName() {
        return treeName;
    }

    public void setTreeName(String treeName) {
        this.treeName = treeName;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getLastSearchText() {
        return lastSearchText;
    }

    public void setLastSearchText(String lastSearchText) {
        this.lastSearchText = lastSearchText;
    }

    public Integer getCurrentResultIndex() {
        return currentResultIndex;
    }

    public void setCurrentResultIndex(Integer currentResultIndex) {
        this.currentResultIndex = currentResultIndex;
    }
}
