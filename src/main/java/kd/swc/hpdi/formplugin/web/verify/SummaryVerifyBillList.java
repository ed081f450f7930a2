/*
 * List plugin for the summary verify bill. Before binding, it limits rows to the current task
 * arrange number and writes the changed show parameter back to the view cache. It shows one of two
 * pairs of task columns and filter fields, chosen by whether collaboration control is on. It also
 * restricts the app lookup in the filter panel. After donothing_createtask it refreshes the list.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;

public class SummaryVerifyBillList extends AbstractListPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
        // The filter is added to the show parameter's own list filter. The next line then caches
        // that parameter, so the view's cached copy carries the restriction.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("taskarrangeclass", "=",
            HPDICloudCollaHelper.getInstance().getCurrentTaskArrangeNumber()));
        getView().cacheFormShowParameter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Matches are collected first and removed after the loop. Removing from the same list
        // inside the for-each would throw ConcurrentModificationException.
        List<IListColumn> removeList = new ArrayList<>(10);
        // 多人协作版不展现单选列
        if(HPDICloudCollaHelper.getInstance().getCollaCtrFunctional()){
            List<IListColumn> listColumns = args.getListColumns();
            for(IListColumn listColumn : listColumns){
                String key = listColumn.getListFieldKey();
                if("taskrule.name".equalsIgnoreCase(key)){
                    removeList.add(listColumn);
                }
                if("multaskcenter.name".equalsIgnoreCase(key)){
                    removeList.add(listColumn);
                }
            }
        }else {
            List<IListColumn> listColumns = args.getListColumns();
            for(IListColumn listColumn : listColumns){
                String key = listColumn.getListFieldKey();
                if("taskrulen.name".equalsIgnoreCase(key)){
                    removeList.add(listColumn);
                }
                if("mulcollatask.name".equalsIgnoreCase(key)){
                    removeList.add(listColumn);
                }
            }
        }
        // removeAll drops every collected column, including any key that matched more than once.
        args.getListColumns().removeAll(removeList);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // The refresh runs without checking the operation result.
            case "donothing_createtask":
                this.getView().invokeOperation("refresh");
                break;

            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the verifyapp filter field is narrowed, by three conditions: business cloud number
        // SWC or SIT, visible equal to "1", and deploystatus equal to "2".
        if("verifyapp.fbasedataid.name".equals(fieldName)){
            args.getQfilters().add(new QFilter("bizcloud.number","in",new String[] {"SWC","SIT"}));
            args.getQfilters().add(new QFilter("visible","=","1"));
            args.getQfilters().add(new QFilter("deploystatus","=","2"));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Same mode rule as beforeCreateListColumns. Here the multi-valued fields are named
        // through fbasedataid, such as multaskcenter.fbasedataid.name, so these keys differ from
        // the column keys and both sets must be kept in step.
        List<FilterColumn> removeList = new ArrayList<>(10);
        // 多人协作版不展现单选列
        if(HPDICloudCollaHelper.getInstance().getCollaCtrFunctional()){
            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            for(FilterColumn schemeFilterColumn : schemeFilterColumns){
                String key = schemeFilterColumn.getFieldName();
                if("taskrule.name".equalsIgnoreCase(key)){
                    removeList.add(schemeFilterColumn);
                }
                if("multaskcenter.fbasedataid.name".equalsIgnoreCase(key)){
                    removeList.add(schemeFilterColumn);
                }
            }
        }else {
            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            for(FilterColumn schemeFilterColumn : schemeFilterColumns){
                String key = schemeFilterColumn.getFieldName();
                if("taskrulen.name".equalsIgnoreCase(key)){
                    removeList.add(schemeFilterColumn);
                }
                if("mulcollatask.fbasedataid.name".equalsIgnoreCase(key)){
                    removeList.add(schemeFilterColumn);
                }
            }
        }
        // Removal happens after the loop for the same reason as in beforeCreateListColumns.
        args.getSchemeFilterColumns().removeAll(removeList);
    }
}
