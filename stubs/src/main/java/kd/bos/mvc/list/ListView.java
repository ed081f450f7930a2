// Stand-in for the host platform: the view of a list form. It builds the filter container and the columns, pages
// the entity's rows from the store through its ListDataProvider with the list's filters (the parameter's, the filter
// columns' and the plug-ins' setFilter), packages every cell through packageData, keeps the selected rows, opens a
// row's bill, and runs list operations on the selected rows. As a look-up (F7) it hands the selected rows back.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FastFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerInitEvent;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ListVisible;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class ListView extends FormView implements IListView, Operations.Selectable {
    public static final String BILL_LIST = "billlistap";
    public static final String TOOLBAR = "toolbarap";
    /**
     * Only the first PAGE_SIZE rows are loaded in this stub, while the platform's list pages
     * through the rest as the user asks for them.
     */
    private static final int PAGE_SIZE = 100;

    private final ListShowParameter listParameter;
    private final Map<String, Control> ownControls = new LinkedHashMap<>();
    private final java.util.Set<String> asked = new java.util.HashSet<>();
    private final FilterContainerInitEvent filterContainer = new FilterContainerInitEvent();
    /** The QFilters each filter column's options (and its F7) get from filterColumnSetFilter. */
    private final Map<String, List<QFilter>> filterColumnFilters = new LinkedHashMap<>();
    /** The values the user chose in filter columns (by F7), by the field they filter. */
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private List<IListColumn> columns = new ArrayList<>();
    private ListDataProvider provider;
    private DynamicObjectCollection page = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private Consumer<ListSelectedRowCollection> lookUpTarget;
    private boolean loaded;

    public ListView(Meta meta, ListShowParameter parameter) {
        super(meta, parameter);
        this.listParameter = parameter;
        BillList billList = new BillList();
        billList.setKey(BILL_LIST);
        billList.setEntityId(parameter.getBillFormId());
        billList.setBillFormId(parameter.getBillFormId());
        billList.setView(this);
        ownControls.put(BILL_LIST, billList);
    }

    @Override
    public String getBillFormId() {
        return listParameter.getBillFormId();
    }

    @Override
    public String getEntityId() {
        return listParameter.getBillFormId();
    }

    /** A control asked for the first time: the plug-ins may supply their own (onGetControl), e.g. the grid. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key != null && asked.add(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                ownControls.put(key, args.getControl());
            }
        }
        Control c = ownControls.get(key);
        return c != null ? (T) c : super.getControl(key);
    }

    private BillList billList() {
        return (BillList) getControl(BILL_LIST);
    }

    public List<IListColumn> getListColumns() {
        return columns;
    }

    public DynamicObjectCollection getPageData() {
        return page;
    }

    /** The value a cell shows, as packaged. */
    public Object getCellValue(int row, String fieldKey) {
        return cells.get(row).get(fieldKey);
    }

    public void setLookUpTarget(Consumer<ListSelectedRowCollection> lookUpTarget) {
        this.lookUpTarget = lookUpTarget;
    }

    /** Calls a list event on every list plug-in, in order. */
    public void fireList(Consumer<IListPlugin> event) {
        fire(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    /**
     * The first binding builds the filter container and the columns and loads the first page, after the plug-ins'
     * beforeBindData and afterBindData (where a plug-in may add to the list's filter).
     */
    @Override
    public void bind() {
        super.bind();
        if (!loaded) {
            loaded = true;
            for (IFormPlugin p : plugins) {
                if (p instanceof ItemClickListener) {
                    getControl(TOOLBAR).addItemClickListener((ItemClickListener) p);
                }
            }
            plugins.add(new RefreshAfterOperation());
            initFilterContainer();
            BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, defaultColumns());
            fireList(p -> p.beforeCreateListColumns(columnsArgs));
            columns = columnsArgs.getListColumns();
            BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
            fireList(p -> p.beforeCreateListDataProvider(providerArgs));
            provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
            refresh();
        }
    }

    private void initFilterContainer() {
        for (Map.Entry<String, String> c : meta.getControls().entrySet()) {
            if (hasKind(c, "filter")) {
                filterContainer.getCommonFilterColumns().add(new CommonFilterColumn(c.getKey()));
            } else if ("schemefilter".equals(c.getValue())) {
                filterContainer.getSchemeFilterColumns().add(new SchemeFilterColumn(c.getKey()));
            } else if ("fastfilter".equals(c.getValue())) {
                filterContainer.getFastFilterColumns().add(new FastFilterColumn(c.getKey()));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterContainer);
        fireList(p -> p.filterContainerInit(args));
        for (FilterColumn c : filterContainer.getCommonFilterColumns()) {
            SetFilterEvent e = new SetFilterEvent(this, c.getFieldName(), new ArrayList<>());
            fireList(p -> p.filterColumnSetFilter(e));
            filterColumnFilters.put(c.getFieldName(), e.getMergeQFilters());
        }
    }

    /** The columns of the metadata's "listcolumn" controls (an "opcolumn:op1,op2" is an operation column), or else
     * every header field of the entity. */
    private List<IListColumn> defaultColumns() {
        List<IListColumn> list = new ArrayList<>();
        for (Map.Entry<String, String> c : meta.getControls().entrySet()) {
            if (hasKind(c, "listcolumn")) {
                list.add(column(new ListColumn(), c.getKey()));
            } else if (c.getValue().startsWith("opcolumn")) {
                ListOperationColumn op = (ListOperationColumn) column(new ListOperationColumn(), c.getKey());
                for (String key : c.getValue().substring(c.getValue().indexOf(':') + 1).split(",")) {
                    OperationColItem item = new OperationColItem();
                    item.setOperationKey(key);
                    op.getOperationColItems().add(item);
                }
                list.add(op);
            }
        }
        if (list.isEmpty()) {
            for (IDataEntityProperty p : meta.getEntityType().getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !p.getName().endsWith("_id")) {
                    list.add(column(new ListColumn(), p.getName()));
                }
            }
        }
        return list;
    }

    /** Whether a control of the metadata is of the kind: a key may have more kinds, space-separated ("listcolumn filter"). */
    private static boolean hasKind(Map.Entry<String, String> control, String kind) {
        return java.util.Arrays.asList(control.getValue().split(" ")).contains(kind);
    }

    private static IListColumn column(IListColumn column, String key) {
        column.setKey(key);
        column.setListFieldKey(key);
        column.setCaption(new LocaleString(key));
        return column;
    }

    /** Filters and loads the first page again, packaging its cells; the selection is cleared. */
    @Override
    public void refresh() {
        List<QFilter> qFilters = listParameter.getListFilterParameter().getAllFilters();
        qFilters.addAll(filterColumnQFilters());
        SetFilterEvent e = new SetFilterEvent(this, null, qFilters);
        e.setOrderBy(listParameter.getListFilterParameter().getOrderBy());
        fireList(p -> p.setFilter(e));
        provider.setEntityId(getBillFormId());
        provider.setQFilters(e.getMergeQFilters());
        provider.setOrderBy(e.getOrderBy());
        page = provider.getData(0, PAGE_SIZE);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, page);
        fireList(p -> p.beforePackageData(before));
        cells.clear();
        for (int i = 0; i < page.size(); i++) {
            DynamicObject row = page.get(i);
            Map<String, Object> values = new LinkedHashMap<>();
            for (IListColumn c : columns) {
                if (c instanceof ListOperationColumn || c.getVisible() == ListVisible.NOT.getVisible()) {
                    continue;
                }
                PackageDataEvent pe = new PackageDataEvent(new ColumnDesc(c.getKey(), c.getListFieldKey()), row, i,
                        read(row, c.getListFieldKey()));
                fireList(p -> p.packageData(pe));
                values.put(c.getListFieldKey(), pe.getFormatValue());
            }
            cells.add(values);
        }
        selectedRows.clear();
        Host.get().log(this, "list " + getBillFormId() + ": " + page.size() + " rows");
    }

    private static Object read(DynamicObject row, String fieldKey) {
        String head = fieldKey.indexOf('.') > 0 ? fieldKey.substring(0, fieldKey.indexOf('.')) : fieldKey;
        if (!head.equals(fieldKey) && row.containsProperty(head) && row.get(head) instanceof DynamicObjectCollection) {
            // a multi base data column ("mulfield.name"): the field of each of its values
            String rest = fieldKey.substring(head.length() + 1);
            List<Object> values = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) row.get(head)) {
                DynamicObject ref = r.getDynamicObject("fbasedataid");
                values.add(rest.startsWith("fbasedataid") ? r.get(rest) : ref == null ? null : ref.get(rest));
            }
            return values;
        }
        return row.containsProperty(fieldKey) || row.containsProperty(head) ? row.get(fieldKey) : null;
    }

    /** The filter columns' values as QFilters: preset values (a date column takes a range) and values chosen by F7. */
    private List<QFilter> filterColumnQFilters() {
        List<QFilter> list = new ArrayList<>();
        for (FilterColumn c : filterContainer.getCommonFilterColumns()) {
            List<Object> values = new ArrayList<>();
            for (Object v : c.getDefaultValues()) {
                if (v != null && !"".equals(v)) {
                    values.add(v);
                }
            }
            if (values.isEmpty()) {
                continue;
            }
            IDataEntityProperty p = meta.getEntityType().findProperty(c.getFieldName());
            String head = c.getFieldName().indexOf('.') > 0 ? c.getFieldName().substring(0, c.getFieldName().indexOf('.')) : null;
            if (head != null && meta.getEntityType().findProperty(head) instanceof BasedataProp) {
                // a base-data column ("org.name") holds the ids of the chosen rows
                List<Long> ids = new ArrayList<>();
                for (Object v : values) {
                    ids.add(Values.toLong(v));
                }
                list.add(new QFilter(head + ".id", "in", ids));
            } else if (p instanceof DateTimeProp && values.size() > 1) {
                list.add(new QFilter(c.getFieldName(), ">=", Values.toDate(values.get(0)))
                        .and(new QFilter(c.getFieldName(), "<=", Values.toDate(values.get(1)))));
            } else {
                list.add(new QFilter(c.getFieldName(), "in", values));
            }
        }
        for (Map.Entry<String, List<Object>> v : filterValues.entrySet()) {
            list.add(new QFilter(v.getKey(), "in", v.getValue()));
        }
        return list;
    }

    /** Plays the user selecting rows of the current page (by index). */
    public void select(int... rows) {
        selectedRows.clear();
        for (int i : rows) {
            if (i < 0 || i >= page.size()) {
                throw new IllegalArgumentException("The list has no row " + i);
            }
            if (!listParameter.isMultiSelect()) {
                selectedRows.clear();
            }
            DynamicObject row = page.get(i);
            ListSelectedRow r = new ListSelectedRow(row.getPkValue());
            r.setRowKey(i);
            if (row.containsProperty("number")) {
                r.setNumber(row.getString("number"));
            }
            if (row.containsProperty("name")) {
                r.setName(Host.text(row.get("name")));
            }
            if (row.containsProperty("billstatus")) {
                r.setBillStatus(row.getString("billstatus"));
            }
            selectedRows.add(r);
            focusRowPkId = row.getPkValue();
        }
        Host.get().log(this, "selected " + java.util.Arrays.toString(selectedRows.getPrimaryKeyValues()));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selectedRows);
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        for (ListSelectedRow r : selectedRows) {
            if (r.getPrimaryKeyValue().equals(focusRowPkId)) {
                return r;
            }
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** Plays a click on a hyperlink cell: billListHyperLinkClick, then, unless cancelled, the row's bill opens. */
    public void hyperLinkClick(String fieldName, int row) {
        if (row < 0 || row >= page.size()) {
            throw new IllegalArgumentException("The list has no row " + row);
        }
        focusRowPkId = page.get(row).getPkValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList(), fieldName, row));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(focusRowPkId);
        }
    }

    /** Opens a row's bill (or a new one when pk is null), after beforeShowBill. */
    public void showBill(Object pk) {
        BillShowParameter b = Host.billParameter(getBillFormId());
        b.setPkId(pk);
        b.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, b);
        fireList(p -> p.beforeShowBill(e));
        showForm(b);
    }

    /** Plays the user searching with the filter container: filterContainerSearchClick, then the list reloads. */
    public void search() {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this);
        fireList(p -> p.filterContainerSearchClick(args));
        refresh();
    }

    /** Plays the user setting a filter column's values (a common column's, or any field's), then searching. */
    public void setFilterValues(String fieldName, List<Object> values) {
        for (FilterColumn c : filterContainer.getCommonFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                c.setDefaultValues(values);
                search();
                return;
            }
        }
        filterValues.put(fieldName, new ArrayList<>(values));
        search();
    }

    /** Plays the F7 of a filter column (e.g. "org.name"): filterContainerBeforeF7Select, then the referenced
     * entity's list opens as a look-up; the rows chosen in it filter this list. */
    public void filterF7(String fieldName) {
        String head = fieldName.indexOf('.') > 0 ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        IDataEntityProperty p = meta.getEntityType().findProperty(head);
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        if (entity == null) {
            throw new IllegalArgumentException(fieldName + " is not a base-data filter of " + getBillFormId());
        }
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        e.getQfilters().addAll(filterColumnFilters.getOrDefault(fieldName, new ArrayList<>()));
        fireList(l -> l.filterContainerBeforeF7Select(e));
        ListShowParameter f7 = ShowFormHelper.createShowListForm(entity, true);
        f7.getListFilterParameter().getQFilters().addAll(e.getQfilters());
        f7.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        f7.getCustomParams().putAll(e.getCustomParams());
        showForm(f7);
        FormView list = Host.get().view(f7.getPageId());
        if (list instanceof ListView) {
            String idPath = p instanceof MulBasedataProp ? head + ".fbasedataid.id" : head + ".id";
            ((ListView) list).setLookUpTarget(rows -> {
                filterValues.put(idPath, new ArrayList<>(java.util.Arrays.asList(rows.getPrimaryKeyValues())));
                refresh();
            });
        }
    }

    /** A look-up list hands its selected rows back as it closes. */
    @Override
    public void close() {
        ListSelectedRowCollection chosen = listParameter.isLookUp() && !selectedRows.isEmpty() ? getSelectedRows() : null;
        if (listParameter.isLookUp()) {
            returnDataToParent(chosen);
        }
        super.close();
        if (chosen != null && lookUpTarget != null && Host.get().view(getPageId()) == null) {
            lookUpTarget.accept(chosen);
        }
    }

    /** An operation's work on the selected rows (the list reloads after it: RefreshAfterOperation). */
    @Override
    public void work(String kind, OperationResult result) {
        String entity = kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillFormId()).getName();
        if (kind.matches(Operations.SAVES)) {
            for (Object pk : selectedRows.getPrimaryKeyValues()) {
                Operations.saveWith(Store.get().loadSingle(entity, Values.toLong(pk)), kind, result);
            }
            return;
        }
        switch (kind) {
            case "new":
                showBill(null);
                return;
            case "modify":
            case "view":
                showBill(focusRowPkId);
                return;
            case "copy":
                // A new form holding a copy of the one selected row's record.
                if (selectedRows.size() == 1) {
                    Host.get().openCopy(this, getBillFormId(), selectedRows.getPrimaryKeyValues()[0]);
                }
                return;
            case "refresh":
                refresh();
                return;
            case "close":
                close();
                return;
            case "delete":
                List<Long> ids = new ArrayList<>();
                for (Object pk : selectedRows.getPrimaryKeyValues()) {
                    ids.add(Values.toLong(pk));
                    result.getSuccessPkIds().add(pk);
                }
                Store.get().delete(entity, ids);
                return;
            default:
                return;
        }
    }

    /** The host's own last plug-in of a list: after an operation that changes rows (or whose refresh a plug-in
     * allowed with setCancelRefresh(false)) the list reloads; other operations leave it as it is. */
    private final class RefreshAfterOperation implements IFormPlugin {
        @Override
        public void setView(kd.bos.form.IFormView view) {
        }

        @Override
        public kd.bos.form.IFormView getView() {
            return ListView.this;
        }

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            FormOperate op = (FormOperate) args.getSource();
            op.setCancelRefresh(!op.getOperateType().matches(Operations.SAVES + "|delete"));
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            if (!((FormOperate) args.getSource()).isCancelRefresh() && Host.get().view(getPageId()) != null) {
                refresh();
            }
        }
    }

    /** What the list shows: its columns and the packaged rows, and the selected rows. */
    public List<String> showRows() {
        List<String> lines = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (IListColumn c : columns) {
            if (!(c instanceof ListOperationColumn) && c.getVisible() != ListVisible.NOT.getVisible()) {
                keys.add(c.getListFieldKey());
            }
        }
        lines.add("list " + getBillFormId() + " columns " + keys + ", " + page.size() + " rows");
        for (IListColumn c : columns) {
            if (c instanceof ListOperationColumn) {
                List<String> items = new ArrayList<>();
                for (OperationColItem item : ((ListOperationColumn) c).getOperationColItems()) {
                    items.add(item.getOperationKey());
                }
                lines.add("operation column " + c.getListFieldKey() + ": " + items);
            }
        }
        for (int i = 0; i < cells.size(); i++) {
            StringBuilder r = new StringBuilder("  row " + i + ": id=" + page.get(i).getPkValue());
            for (Map.Entry<String, Object> v : cells.get(i).entrySet()) {
                String t = Host.text(v.getValue());
                if (!t.isEmpty()) {
                    r.append(' ').append(v.getKey()).append('=').append(t);
                }
            }
            lines.add(r.toString());
        }
        if (!selectedRows.isEmpty()) {
            lines.add("selected " + java.util.Arrays.toString(selectedRows.getPrimaryKeyValues()));
        }
        return lines;
    }
}
