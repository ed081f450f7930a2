// Stand-in for the host platform: a list column of operation links, one per operation of the row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumn extends ListColumn {
    private final List<OperationColItem> operationColItems = new ArrayList<>();

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }
}
