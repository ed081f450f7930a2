// Stand-in for the host platform: the grid control of a list form: the entity it shows, its shown columns and the
// rows selected in it (held by the list view).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private String entityId;
    private String billFormId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public EntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId != null ? entityId : billFormId);
    }

    private IListView listView() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    public List<IListColumn> getShowListColumns() {
        return view instanceof kd.bos.mvc.list.ListView ? ((kd.bos.mvc.list.ListView) view).getListColumns()
                : new ArrayList<>();
    }

    /** The selected rows as the list's data provider gave them (a row is selected on the list's page). */
    public QueryResult getSelectedRowDatas(List<ListField> fields, ListSelectedRowCollection rows) {
        List<Object> pks = java.util.Arrays.asList(rows.getPrimaryKeyValues());
        List<DynamicObject> data = new ArrayList<>();
        for (DynamicObject row : ((kd.bos.mvc.list.ListView) view).getPageData()) {
            if (pks.contains(row.getPkValue())) {
                data.add(row);
            }
        }
        QueryResult result = new QueryResult();
        result.setCollection(new DynamicObjectCollection(null, null, data));
        return result;
    }
}
