// Stand-in host: runs a form operation: beforeDoOperation (a plug-in may cancel), the work of its kind on the
// store (save, submit, unsubmit, audit, unaudit, delete, enable, disable, new, refresh, close; donothing and
// others do no work), then afterDoOperation with the result.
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
    private Operations() {
    }

    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        String kind = view.getMeta().getOperations().getOrDefault(key, key);
        FormOperate operate = new FormOperate(view, key, kind, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selection(view));
        view.fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            Host.get().log(view, "op " + key + " cancelled");
            return result;
        }
        work(view, kind, result);
        Host.get().log(view, "op " + key + ": " + (result.isSuccess() ? "success" : "failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        view.fire(p -> p.afterDoOperation(after));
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

    private static void work(FormView view, String kind, OperationResult result) {
        if (view instanceof Selectable) {
            ((Selectable) view).work(kind, result);
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DynamicObject data = model == null ? null : model.getDataEntity();
        String statusField = data != null && data.containsProperty("billstatus") ? "billstatus" : "status";
        switch (kind) {
            case "save":
                save(data, result);
                break;
            case "submit":
                setAndSave(data, statusField, "B", result);
                break;
            case "unsubmit":
            case "unaudit":
                setAndSave(data, statusField, "A", result);
                break;
            case "audit":
                setAndSave(data, statusField, "C", result);
                break;
            case "enable":
                setAndSave(data, "enable", "1", result);
                break;
            case "disable":
                setAndSave(data, "enable", "0", result);
                break;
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
                if (data != null && Store.get().exists(data.getDynamicObjectType().getName(), Values.toLong(data.getPkValue()))) {
                    model.load(data.getPkValue());
                    view.fire(p -> p.afterLoadData(new EventObject(view)));
                    view.bind();
                }
                break;
            case "close":
                view.close();
                break;
            default:
                break;
        }
    }

    private static void setAndSave(DynamicObject data, String field, String value, OperationResult result) {
        if (data.containsProperty(field)) {
            data.set(field, value);
        }
        save(data, result);
    }

    private static void save(DynamicObject data, OperationResult result) {
        Store.get().save(data);
        result.getSuccessPkIds().add(data.getPkValue());
    }
}
