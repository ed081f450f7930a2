/*
 * A bill list that can report an entity type given at construction instead of its own. It fetches
 * selected-row data with a field list rebuilt from the currently shown columns, using that same
 * entity type.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;

public class BizDataEntityTypeBillList extends BillList {

    /**
     * When this is null, getEntityType falls back to the inherited entity type.
     */
    private EntityType entityType;

    public BizDataEntityTypeBillList(EntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        super.getEntityType();
        if (entityType == null) {
            return super.getEntityType();
        } else {
            return entityType;
        }
    }

    @Override
    public QueryResult getSelectedRowDatas(List<ListField> fields, ListSelectedRowCollection listSelectedRowCollection) {

        // The string-keyed LinkedHashMap keeps the fields in column order and holds each key only
        // once, even if several columns add the same one.
        Map<String, ListField> fieldSet = new LinkedHashMap<>(16);
        List listColumns = getShowListColumns();
        for (Object listColumn : listColumns) {
            IListColumn column = (IListColumn) listColumn;
            column.addFieldSet(fieldSet, getEntityType(), false, true, false);
        }

        // The fields argument the caller passed is not used; only fields gathered from the shown
        // columns are queried.
        return super.getSelectedRowDatas(new ArrayList<>(fieldSet.values()), listSelectedRowCollection);
    }
}
