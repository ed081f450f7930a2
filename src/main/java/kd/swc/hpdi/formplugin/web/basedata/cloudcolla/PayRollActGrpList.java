/*
 * List plugin with two tweaks. Before the list columns are built, it removes the "revise" action
 * from the operation column "listoperatecol", and drops that column entirely if no actions remain.
 * When an F7 selector opens on a filter field whose name starts with "scene", the choices are
 * limited to two fixed business application ids, both through a query filter and through a custom
 * parameter.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class PayRollActGrpList extends AbstractListPlugin {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        super.beforeCreateListColumns(args);
        ListOperationColumn opCol = null;
        for (IListColumn listColumn : listColumns) {
            String listFieldKey = listColumn.getListFieldKey();
            if (!"listoperatecol".equals(listFieldKey)) {
                continue;
            }
            opCol = (ListOperationColumn) listColumn;
            final List<OperationColItem> operationColItems = opCol.getOperationColItems();
            // An operation column with no items is kept in opCol, and the loop moves on; the empty
            // check after the loop then removes it from the list.
            if (CollectionUtils.isEmpty(operationColItems)) {
                continue;
            }
            OperationColItem remove = null;
            // The match is only remembered inside the loop and removed afterwards, because
            // removing from the list while iterating over it would throw
            // ConcurrentModificationException. If several items have the key "revise", only the
            // last one is removed.
            for (OperationColItem operationColItem : operationColItems) {
                String operationKey = operationColItem.getOperationKey();
                if ("revise".equals(operationKey)) {
                    remove = operationColItem;
                }
            }
            if (remove != null) {
                operationColItems.remove(remove);
            }
            // Only the first operation column that has items is processed.
            break;
        }

        // The list has no operation column, so there is nothing to prune.
        if (opCol == null) {
            return;
        }

        List<OperationColItem> operationColItems = opCol.getOperationColItems();
        if (CollectionUtils.isEmpty(operationColItems)) {
            listColumns.remove(opCol);
        }
    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        if (fieldName.startsWith("scene")) {
            List<String> appIds = Arrays.asList("/UHMBBGZQ65X","0NXW1VOPH+QV");
            args.addCustomQFilter(new QFilter("bizappid.id", "in", appIds));
            // The ids are joined into JSON array text; for example, ids a and b give ["a","b"].
            args.addCustomParam("bizappids", appIds.stream().collect(Collectors.joining("\",\"","[\"","\"]")));
        }
    }
}
