/*
 * Shapes the operation-log list from custom parameters on its show parameter. When it is opened
 * from hpdi_bizdatarecord, the bizitem.name column is dropped. When a non-empty bizDataCodes list
 * is passed, the modifytime filter loses its default value and rows are limited to those codes.
 * setFilter also adds a filter chosen by parentBillFormId, built in getParentFormFilter.
 */
package kd.swc.hpdi.formplugin.web.bizdata.bizdataoperatelog;

import java.util.Iterator;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.CollectionUtils;

public class BizDataOperateLogList extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentBillFormId = (String) formShowParameter.getCustomParam("parentBillFormId");
        if ("hpdi_bizdatarecord".equals(parentBillFormId)) {
            // The removal goes through the iterator because removing from the list inside this
            // loop would break iteration; there is no break, so every column whose key is
            // bizitem.name is removed.
            Iterator iterator = listColumns.iterator();

            while (iterator.hasNext()) {
                IListColumn column = (IListColumn) iterator.next();
                if ("bizitem.name".equals(column.getListFieldKey())) {
                    iterator.remove();
                }
            }
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // If the parameter is absent or an empty list, the filter columns are left exactly as
        // configured.
        List<String> bizDataCodes = (List<String>) getView().getFormShowParameter().getCustomParam("bizDataCodes");
        if (CollectionUtils.isNotEmpty(bizDataCodes)) {
            List<FilterColumn> filterColumns = args.getCommonFilterColumns();
            for (Iterator iterator = filterColumns.iterator(); iterator.hasNext(); ) {
                FilterColumn filterColumn = (FilterColumn) iterator.next();
                // Only the first common filter column on modifytime has its default emptied; the
                // break stops the scan there.
                if ("modifytime".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                    break;
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        //从主页面传过来的条件过滤
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> bizDataCodes = (List<String>) formShowParameter.getCustomParam("bizDataCodes");
        if (CollectionUtils.isNotEmpty(bizDataCodes)) {
            // Rows are kept only when their code is in the passed list, e.g. ["A","B"] gives
            // bizdatacode in (A, B).
            QFilter bizCycleFilter = new QFilter("bizdatacode", QCP.in, bizDataCodes);
            evt.addCustomQFilter(bizCycleFilter);
        }
        //从主页面跳过来的过滤
        QFilter parentFormFilter = getParentFormFilter();
        // getParentFormFilter yields null when parentBillFormId is absent or matches none of its
        // cases.
        evt.addCustomQFilter(parentFormFilter);
    }

    /**
     * Maps the parent form id to a filter, returning null for a missing id and for an unknown id
     * (default branch). The three overview forms use modeltype "1" and the record form uses "2",
     * so each opener sees a different model type.
     */
    private QFilter getParentFormFilter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentBillFormId = (String) formShowParameter.getCustomParam("parentBillFormId");
        if (null == parentBillFormId) {
            return null;
        } else {
            QFilter filter = null;
            //从业务数据主页面跟踪到的过滤
            switch (parentBillFormId) {

                case "hpdi_allbizdata":
                    filter = new QFilter("modeltype", QCP.equals, "1");
                    break;
                case "hpdi_circlebizdata":
                    filter = new QFilter("modeltype", QCP.equals, "1");
                    // hpdi_circlebizdata and hpdi_notcirclebizdata differ only in the
                    // bizitem.cycle value they require: "1" here, "0" below.
                    filter.and("bizitem.cycle", QCP.equals, "1");
                    break;
                case "hpdi_notcirclebizdata":
                    filter = new QFilter("modeltype", QCP.equals, "1");
                    filter.and("bizitem.cycle", QCP.equals, "0");
                    break;
                case "hpdi_bizdatarecord":
                    // The cast assumes bizItemGroupId was passed as a Long; a parameter of another
                    // type fails here.
                    Long bizItemGroupId = (Long) formShowParameter.getCustomParam("bizItemGroupId");
                    //查看的是当前业务数据模板对应的操作日志
                    filter = new QFilter("bizitemgroup", QCP.equals, bizItemGroupId);
                    filter.and("modeltype", QCP.equals, "2");
                    break;
                default:
                    break;
            }
            return filter;
        }
    }
}
