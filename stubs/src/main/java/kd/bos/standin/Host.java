// Stand-in host: the single-user session. It opens forms from their metadata and fires their plug-ins' events in the
// host's order, closes them with the parent's call back, holds the open confirm box, and keeps a journal of what the
// forms show and what changed, which the runner prints after each step.
package kd.bos.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public final class Host {
    private static Host instance = new Host();
    /** Builds the view of a form for the parameter it is opened with; the list host adds its own. */
    private static final List<BiFunction<Meta, FormShowParameter, FormView>> VIEW_FACTORIES = new ArrayList<>();

    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<String> journal = new ArrayList<>();
    private final List<Object[]> clientCallBacks = new ArrayList<>();
    private Object[] confirm;
    private int pages;
    /** The stored record whose copy the form opened next holds (see openCopy). */
    private Object copyOf;

    public static Host get() {
        return instance;
    }

    /** A new session: no open forms, an empty store. */
    public static Host reset() {
        instance = new Host();
        Store.reset();
        return instance;
    }

    public static void addViewFactory(BiFunction<Meta, FormShowParameter, FormView> factory) {
        VIEW_FACTORIES.add(factory);
    }

    public FormView view(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The form opened last that is still open. */
    public FormView top() {
        FormView top = null;
        for (FormView v : views.values()) {
            top = v;
        }
        return top;
    }

    /** Brings an open form to the top, so that the next steps act on it (a page whose embedded cards opened after it). */
    public void focus(FormView view) {
        if (views.remove(view.getPageId()) != null) {
            views.put(view.getPageId(), view);
        }
    }

    public Collection<FormView> views() {
        return views.values();
    }

    public void log(FormView view, String line) {
        journal.add("[" + view.getMeta().getNumber() + "] " + line);
    }

    public List<String> takeJournal() {
        List<String> lines = new ArrayList<>(journal);
        journal.clear();
        return lines;
    }

    /** Opens a form and fires its opening events. */
    public FormView open(FormShowParameter parameter) {
        Meta meta = Meta.form(parameter.getFormId());
        Object copyPk = copyOf;
        copyOf = null;
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (++pages));
        }
        FormView view = null;
        for (BiFunction<Meta, FormShowParameter, FormView> f : VIEW_FACTORIES) {
            view = view == null ? f.apply(meta, parameter) : view;
        }
        if (view == null) {
            view = "bill".equals(meta.getKind()) || "base".equals(meta.getKind()) ? new BillView(meta, parameter)
                    : new FormView(meta, parameter);
            AbstractFormDataModel model = view instanceof BillView ? new BillModel(meta.getEntityType(), view)
                    : new FormDataModel(meta.getEntityType(), view);
            model.getDefaults().putAll(meta.getDefaults());
            view.setModel(model);
            addPlugins(view, meta.getPlugins());
        }
        replaceInContainer(parameter);
        views.put(parameter.getPageId(), view);
        FormView v = view;
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, parameter);
        view.fire(p -> p.preOpenForm(pre));
        log(view, "open " + meta.getNumber() + " (" + parameter.getOpenStyle().getShowType() + ")");
        EventObject e = new EventObject(view);
        view.fire(IFormPlugin::initialize);
        view.fire(p -> p.registerListener(e));
        if (view.getModel() != null) {
            AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, model.getDataEntityType());
            view.fire(p -> p.getEntityType(typeArgs));
            if (typeArgs.getNewEntityType() != null) {
                model.setDataEntityType(typeArgs.getNewEntityType());
            }
            showControlMetas(view, parameter);
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            if (pk != null && !Values.isEmptyId(pk)) {
                view.fire(p -> p.loadData(new LoadDataEventArgs(model)));
                model.load(pk);
                view.fire(p -> p.afterLoadData(e));
            } else if (copyPk != null) {
                // A copy holds the record's values and entry rows without their ids, with a new record's status.
                Map<String, Object> status = new LinkedHashMap<>(meta.getDefaults());
                status.keySet().retainAll(java.util.Arrays.asList("billstatus", "status", "enable"));
                model.createNewData(Store.get().copy(model.getDataEntityType(), Values.toLong(copyPk), status));
                view.fire(p -> p.afterCopyData(e));
            } else {
                BizDataEventArgs create = new BizDataEventArgs(view);
                view.fire(p -> p.createNewData(create));
                model.createNewData();
                // The host raises afterCreateNewData from the data model, still initialising it: the values the
                // plug-ins set there fire no propertyChanged.
                EventObject created = new EventObject(model);
                model.beginInit();
                view.fire(p -> p.afterCreateNewData(created));
                model.endInit();
            }
            model.setDataChanged(false);
        }
        view.bind();
        runPending();
        return v;
    }

    /**
     * Opens over a form or list a new form of the record's entity in ADDNEW that holds a copy of the stored record,
     * with "iscopy" in its custom params; its plug-ins get afterCopyData in place of afterCreateNewData.
     */
    public void openCopy(FormView from, String formId, Object pk) {
        BillShowParameter copy = billParameter(formId);
        copy.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        copy.setCustomParam("iscopy", true);
        copyOf = pk;
        from.showForm(copy);
    }

    /** What a bill or base-data form is opened with: a BaseShowParameter for base data, else a BillShowParameter. */
    public static BillShowParameter billParameter(String formId) {
        BillShowParameter parameter = "base".equals(Meta.form(formId).getKind()) ? new kd.bos.base.BaseShowParameter()
                : new BillShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /** The design of the controls the plug-ins build at run time (loadCustomControlMetas): the grid columns' settings
     * (lock, hidden, hyperlink, must input) become the columns' states. */
    @SuppressWarnings("unchecked")
    private static void showControlMetas(FormView view, FormShowParameter parameter) {
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        view.fire(p -> p.loadCustomControlMetas(metas));
        for (Map<String, Object> control : metas.getItems()) {
            List<Map<String, Object>> columns = (List<Map<String, Object>>) control.getOrDefault("columns", new ArrayList<>());
            for (Map<String, Object> column : columns) {
                for (String setting : new String[]{"lock", "hidden", "hyperlink", "mustInput"}) {
                    Object value = column.get(setting);
                    if (value != null && !Boolean.FALSE.equals(value)) {
                        view.updateControlState((String) column.get("key"), setting, value);
                    }
                }
            }
        }
    }

    /** A form shown in a container of its parent takes the place of the form shown there before. */
    private void replaceInContainer(FormShowParameter parameter) {
        String target = parameter.getOpenStyle().getTargetKey();
        if (parameter.getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer || target == null) {
            return;
        }
        for (FormView old : new ArrayList<>(views.values())) {
            FormShowParameter p = old.getFormShowParameter();
            if (target.equals(p.getOpenStyle().getTargetKey()) && java.util.Objects.equals(p.getParentPageId(), parameter.getParentPageId())) {
                views.remove(old.getPageId());
                log(old, "replaced in " + target);
            }
        }
    }

    public static void addPlugins(FormView view, List<String> classNames) {
        for (String name : classNames) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name).newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create plug-in " + name, e);
            }
        }
    }

    public void close(FormView view) {
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(before));
        if (views.remove(view.getPageId()) == null) {
            return;
        }
        log(view, "close");
        view.fire(p -> p.pageRelease(new EventObject(view)));
        FormView parent = view(view.getFormShowParameter().getParentPageId());
        kd.bos.form.CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, callBack.getActionId(), view.getReturnData());
            parent.fire(p -> {
                if (callBack.getClassName() == null || p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(e);
                }
            });
        }
        runPending();
    }

    public void confirm(FormView view, String message, ConfirmCallBackListener listener, String customValue) {
        confirm = new Object[]{view, listener, customValue};
        log(view, "confirm: " + message);
    }

    public boolean hasConfirm() {
        return confirm != null;
    }

    /** Answers the open confirm box: its plug-in (or every plug-in of the form) gets confirmCallBack. */
    public void answer(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("No confirm box is open");
        }
        Object[] c = confirm;
        confirm = null;
        FormView view = (FormView) c[0];
        ConfirmCallBackListener listener = (ConfirmCallBackListener) c[1];
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener == null ? null : listener.getCallBackId(), result,
                (String) c[2]);
        view.fire(p -> {
            if (listener == null || listener.getClassName() == null || p.getClass().getName().equals(listener.getClassName())) {
                p.confirmCallBack(e);
            }
        });
        runPending();
    }

    public void clientCallBack(FormView view, String name) {
        clientCallBacks.add(new Object[]{view, name});
    }

    /** Delivers the client call backs the forms asked for. */
    public void runPending() {
        while (!clientCallBacks.isEmpty()) {
            Object[] c = clientCallBacks.remove(0);
            FormView view = (FormView) c[0];
            if (views.containsKey(view.getPageId())) {
                ClientCallBackEvent e = new ClientCallBackEvent(view, (String) c[1]);
                view.fire(p -> p.clientCallBack(e));
            }
        }
    }

    /** A value as the form shows it. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String p : new String[]{"name", "number", "billno"}) {
                if (o.containsProperty(p)) {
                    return text(o.get(p));
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(new SimpleDateFormat("HH:mm:ss").format((Date) v).equals("00:00:00") ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")
                        ? text(((DynamicObject) o).get("fbasedataid")) : text(o));
            }
            return items.toString();
        }
        return v.toString();
    }
}
