package kd.swc.hpdi.common.entity;

/**
 * State of one search in a collaboration-rule tree: the tree control, the text searched now and
 * last time, and the index of the last hit (-1 before the first).
 */
public class PayRollActSearchEntity {

    private String treeName;

    private String searchText;

    private String lastSearchText;

    private Integer currentResultIndex = -1;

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
