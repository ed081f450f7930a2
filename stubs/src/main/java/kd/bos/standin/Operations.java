// Stand-in host: runs a form operation: beforeDoOperation (a plug-in may cancel), the work of its kind on the
// store (save, submit, unsubmit, audit, unaudit, delete, enable, disable, new, copy, refresh, newentry, deleteentry,
// moveentryup, moveentrydown, "KIND entry:ENTRY" for another entry than entryentity, close; "opservice:CLASS" runs
// the module's service plug-in of the operation, "KIND opservice:CLASS" runs it before the kind's work, which a
// failed service result stops; donothing and others do no work), then afterDoOperation with the result, whose errors
// the host then shows (unless a plug-in turned its message off).
package kd.bos.standin;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;

public final class Operations {
    /** The kinds that save the rows they act on, setting the status a kind gives (see saveWith). */
    public static final String SAVES = "save|submit|unsubmit|audit|unaudit|enable|disable";

    private Operations() {
    }

    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        String kind = view.getMeta().getOperations().getOrDefault(key, key);
        // the operation's type is its kind, without the service run before the kind's work
        String type = kind.split(" ")[0];
        FormOperate operate = new FormOperate(view, key, type, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selection(view));
        view.fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            Host.get().log(view, "op " + key + " cancelled");
            return result;
        }
        work(view, kind, option, result);
        if (result.isSuccess() && view.getModel() != null && type.matches(SAVES)) {
            view.getModel().setDataChanged(false);
        }
        Host.get().log(view, "op " + key + ": " + (result.isSuccess() ? "success" : "failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        view.fire(p -> p.afterDoOperation(after));
        if (result.isShowMessage()) {
            view.showOperationResult(result);
        }
        Host.get().runPending();
        return result;
    }

    /** The rows an operation acts on: a list's selected rows; none for a form. */
    static ListSelectedRowCollection selection(FormView view) {
        return view instanceof Selectable ? ((Selectable) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    /** A view whose operations act on selected rows. */
    public interface Selectable {
        ListSelectedRowCollection getSelectedRows();

        void work(String kind, OperationResult result);
    }

    private static void work(FormView view, String kind, OperateOption option, OperationResult result) {
        kind = runKindService(kind, () -> rows(view), option, result);
        if (!result.isSuccess()) {
            return;
        }
        if (serverWork(view, kind, option, result)) {
            return;
        }
        if (view instanceof Selectable) {
            ((Selectable) view).work(kind, result);
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DynamicObject data = model == null ? null : model.getDataEntity();
        // "KIND entry:ENTRY": an entry operation on that entry of the form (entryentity when none is given)
        String entry = kind.contains(" entry:") ? kind.substring(kind.indexOf(" entry:") + " entry:".length()) : "entryentity";
        kind = kind.split(" entry:")[0];
        if (kind.matches(SAVES)) {
            saveWith(data, kind, result);
            return;
        }
        switch (kind) {
            case "delete":
                Store.get().delete(data.getDynamicObjectType().getName(), Collections.singletonList(Values.toLong(data.getPkValue())));
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "new":
                model.createNewData();
                view.fire(p -> p.afterCreateNewData(new EventObject(view)));
                view.bind();
                break;
            case "refresh":
                if (stored(data)) {
                    view.fire(p -> p.loadData(new kd.bos.entity.datamodel.events.LoadDataEventArgs(model)));
                    model.load(data.getPkValue());
                    view.fire(p -> p.afterLoadData(new EventObject(view)));
                    view.bind();
                }
                break;
            case "copy":
                // A new form holding a copy of the stored record.
                if (stored(data)) {
                    Host.get().openCopy(view, view.getMeta().getNumber(), data.getPkValue());
                }
                break;
            case "newentry":
                // A new row at the end of the entry; it becomes the current row.
                model.setEntryCurrentRowIndex(entry, model.createNewEntryRow(entry));
                break;
            case "deleteentry":
                // Deletes the entry's selected rows, else its current row; the selection goes.
                kd.bos.form.control.AbstractGrid grid = view.getControl(entry);
                int[] selected = grid.getSelectRows().length > 0 ? grid.getSelectRows()
                        : new int[]{model.getEntryCurrentRowIndex(entry)};
                grid.selectRows(new int[0]);
                if (selected[0] >= 0) {
                    model.deleteEntryRows(entry, selected);
                }
                break;
            case "moveentryup":
            case "moveentrydown":
                // Moves the entry's current row one place up or down, where it stays the current row; then
                // afterMoveEntryUp or afterMoveEntryDown.
                kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(entry);
                int from = model.getEntryCurrentRowIndex(entry);
                boolean up = "moveentryup".equals(kind);
                int to = up ? from - 1 : from + 1;
                if (from >= 0 && to >= 0 && to < rows.size()) {
                    rows.add(to, rows.remove(from));
                    for (int i = 0; i < rows.size(); i++) {
                        rows.get(i).set("seq", i + 1);
                    }
                    model.setEntryCurrentRowIndex(entry, to);
                    model.setDataChanged(true);
                    kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs moved = new kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs(
                            (kd.bos.entity.property.EntryProp) model.getProperty(entry));
                    view.fire(p -> {
                        if (up) {
                            p.afterMoveEntryUp(moved);
                        } else {
                            p.afterMoveEntryDown(moved);
                        }
                    });
                }
                break;
            case "close":
                view.close();
                break;
            case "returndata":
                // The form's header values (field -> value) go back to its parent, and the form closes.
                java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
                for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                    if (!(p instanceof kd.bos.entity.property.EntryProp)) {
                        values.put(p.getName(), data.get(p));
                    }
                }
                view.returnDataToParent(values);
                view.close();
                break;
            default:
                break;
        }
    }

    /** Whether the form's data is a record in the store. */
    private static boolean stored(DynamicObject data) {
        return data != null && Store.get().exists(data.getDynamicObjectType().getName(), Values.toLong(data.getPkValue()));
    }

    /**
     * The work of an operation whose server side is not in this repository, as its metadata kind gives it:
     * "set:FIELD=VALUE" sets a field of the rows it acts on (a list's selected rows, else the form's data) and saves
     * them; "showform:FORMID" opens that form modal over this one, calling back every plug-in with action id FORMID;
     * "hrexport" is a list's HR export (kd.hr.expt). False for a kind of the host's own work.
     */
    private static boolean serverWork(FormView view, String kind, OperateOption option, OperationResult result) {
        if ("hrexport".equals(kind)) {
            kd.hr.expt.core.HRExportService.exportList((kd.bos.mvc.list.ListView) view);
            return true;
        }
        String spec = kind.substring(kind.indexOf(':') + 1);
        if (kind.startsWith("showform:")) {
            kd.bos.form.FormShowParameter child = new kd.bos.form.FormShowParameter();
            child.setFormId(spec);
            child.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
            child.setCloseCallBack(new kd.bos.form.CloseCallBack((String) null, spec));
            view.showForm(child);
            return true;
        }
        if (kind.startsWith("opservice:")) {
            runService(spec, rows(view), option, result);
            return true;
        }
        if (!kind.startsWith("set:")) {
            return false;
        }
        String field = spec.substring(0, spec.indexOf('='));
        String value = spec.substring(spec.indexOf('=') + 1);
        java.util.List<DynamicObject> rows = rows(view);
        for (DynamicObject row : rows) {
            row.set(field, value);
            Store.get().save(row);
            result.getSuccessPkIds().add(row.getPkValue());
        }
        result.setMessage("共" + rows.size() + "条数据操作成功。");
        return true;
    }

    /**
     * "KIND opservice:CLASS": runs the service on the rows before the kind's work and gives back KIND; another kind
     * is given back as it is.
     */
    public static String runKindService(String kind, java.util.function.Supplier<java.util.List<DynamicObject>> rows,
            OperateOption option, OperationResult result) {
        int service = kind.indexOf(" opservice:");
        if (service < 0) {
            return kind;
        }
        runService(kind.substring(service + " opservice:".length()), rows.get(), option, result);
        return kind.substring(0, service);
    }

    /**
     * "opservice:CLASS": the operation's service plug-in (a BiConsumer of the rows it acts on and the result), for an
     * operation whose server side belongs to the module: it gets a list's selected rows, else the form's data. A
     * service with a constructor of the OperateOption is built with the operation's option.
     */
    @SuppressWarnings("unchecked")
    public static void runService(String className, java.util.List<DynamicObject> rows, OperateOption option, OperationResult result) {
        try {
            Class<?> type = Class.forName(className);
            Object service;
            try {
                service = type.getDeclaredConstructor(OperateOption.class).newInstance(option);
            } catch (NoSuchMethodException e) {
                service = type.getDeclaredConstructor().newInstance();
            }
            ((java.util.function.BiConsumer<java.util.List<DynamicObject>, OperationResult>) service).accept(rows, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't run the operation service " + className, e);
        }
    }

    /** The rows a server-side operation acts on: a list's selected rows from the store, else the form's data. */
    private static java.util.List<DynamicObject> rows(FormView view) {
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>();
        if (view instanceof Selectable) {
            String entity = kd.bos.entity.EntityMetadataCache.getDataEntityType(view.getEntityId()).getName();
            for (Object pk : selection(view).getPrimaryKeyValues()) {
                rows.add(Store.get().loadSingle(entity, Values.toLong(pk)));
            }
        } else if (view.getModel() != null) {
            rows.add(view.getModel().getDataEntity());
        }
        return rows;
    }

    /**
     * The work of a kind of SAVES on one row: submit sets its status (billstatus, else status) to B, audit to C,
     * unsubmit and unaudit to A, enable and disable set enable to 1 and 0, where the row has the field; then the row
     * is saved.
     */
    public static void saveWith(DynamicObject data, String kind, OperationResult result) {
        String field = kind.endsWith("able") ? "enable" : data.containsProperty("billstatus") ? "billstatus" : "status";
        String value = "enable".equals(kind) ? "1" : "disable".equals(kind) ? "0"
                : "submit".equals(kind) ? "B" : "audit".equals(kind) ? "C" : "save".equals(kind) ? null : "A";
        if (value != null && data.containsProperty(field)) {
            data.set(field, value);
        }
        Store.get().save(data);
        result.getSuccessPkIds().add(data.getPkValue());
    }
}
