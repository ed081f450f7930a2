// Stand-in for the host platform: pages a list's rows from the store: the entity's rows that pass the list's
// filters, in store order (or by the order given), as a DynamicObjectCollection. Plug-ins subclass it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        // a list form may show another form's entity: its rows are that entity's
        List<DynamicObject> rows = Query.load(EntityMetadataCache.getDataEntityType(entityId).getName(), qFilters.toArray(new QFilter[0]),
                orderBy, -1);
        List<DynamicObject> page = rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null, page);
    }

    /** Whether, with all rows selected, the list needs only their primary keys. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
