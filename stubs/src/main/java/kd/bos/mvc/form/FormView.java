// Stand-in for the host platform: an open form: its metadata, plug-ins, data model, controls and the states
// (visible, enable, texts...) that plug-ins set, which the host records so that the runner can print them.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.standin.Controls;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;

public class FormView implements IFormView, AbstractFormDataModel.Listener {
    protected final Meta meta;
    protected final FormShowParameter parameter;
    protected AbstractFormDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final IPageCache pageCache;
    private Object returnData;

    public FormView(Meta meta, FormShowParameter parameter) {
        this.meta = meta;
        this.parameter = parameter;
        this.pageCache = new PageCache(parameter.getPageId());
    }

    public Meta getMeta() {
        return meta;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
    }

    /** Calls an event method on every plug-in, in order. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public Map<String, Map<String, Object>> getStates() {
        return states;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getEntity();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) new kd.bos.form.IClientViewProxy() {
                @Override
                public kd.bos.form.control.AbstractGrid.GridState getEntryState(String entryKey) {
                    return ((kd.bos.form.control.AbstractGrid) getControl(entryKey)).getEntryState();
                }

                @Override
                public void invokeControlMethod(String key, String methodName, Object... args) {
                    updateControlState(key, methodName, java.util.Arrays.toString(args));
                }
            };
        }
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T) new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        }
        // Any other service type gives null in this stub, while the platform's view supplies
        // further services.
        return null;
    }

    @Override
    public IFormView getParentView() {
        return Host.get().view(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.get().view(pageId);
    }

    @Override
    public IFormView getMainView() {
        IFormView v = this;
        while (v.getParentView() != null) {
            v = v.getParentView();
        }
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            MainEntityType type = model == null ? meta.getEntityType() : model.getDataEntityType();
            boolean entry = type.getAllEntities().containsKey(key) && !key.equals(type.getName());
            String kind = meta.getControls().get(key);
            c = Controls.create(kind == null && entry ? "entry" : kind, entry ? null : type.findProperty(key));
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public Control getRootControl() {
        if (!controls.containsKey(meta.getNumber())) {
            Control root = new kd.bos.form.container.FormRoot();
            root.setKey(meta.getNumber());
            root.setView(this);
            controls.put(meta.getNumber(), root);
        }
        return getControl(meta.getNumber());
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control c : items) {
            Control replaced = c.getKey() == null ? null : controls.get(c.getKey());
            if (replaced != c && replaced instanceof kd.bos.form.control.EntryGrid && c instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) c).takeListeners((kd.bos.form.control.EntryGrid) replaced);
            }
            if (c.getKey() != null) {
                controls.put(c.getKey(), c);
            }
            if (c.getView() == null) {
                c.setView(this);
            }
            if (c instanceof kd.bos.form.container.Container) {
                createControlIndex(((kd.bos.form.container.Container) c).getItems());
            }
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            updateControlState(k, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            updateControlState(k, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            updateControlState(row < 0 ? k : k + "#" + row, "enable", enable);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Host.get().log(this, "status " + status);
    }

    @Override
    public OperationStatus getStatus() {
        // the show parameter's, which plug-ins may set as the form binds
        return parameter.getStatus();
    }

    @Override
    public void updateControlState(String key, String state, Object value) {
        Map<String, Object> s = states.computeIfAbsent(key, k -> new LinkedHashMap<>());
        Object old = s.put(state, value);
        if (old == null ? value != null : !old.equals(value)) {
            Host.get().log(this, state + " " + key + " = " + value);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        props.forEach((prop, value) -> updateControlState(key, prop, value));
    }

    @Override
    public Object getControlState(String key, String state) {
        Map<String, Object> s = states.get(key);
        return s == null ? null : s.get(state);
    }

    /**
     * This is empty in this stub, while the platform's updateView() sends the whole form's current
     * data to the client again.
     */
    @Override
    public void updateView() {
    }

    /** Shows an entry's rows again: its grid binds them, as after a refresh. */
    @Override
    public void updateView(String key) {
        Control c = controls.get(key);
        if (c instanceof kd.bos.form.control.EntryGrid && model != null
                && model.getDataEntityType().getAllEntities().containsKey(((kd.bos.form.control.EntryGrid) c).getEntryKey())) {
            ((kd.bos.form.control.EntryGrid) c).bindData();
        }
    }

    /**
     * This is empty here, while the platform refreshes the given row of the entry on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        child.setParentFormId(meta.getNumber());
        // params travel as JSON: a bean (e.g. a rule) reaches the child form as a JSON object, a list as a JSON array
        child.getCustomParams().replaceAll((k, v) -> v == null || v instanceof String || v instanceof Number
                || v instanceof Boolean || v instanceof Enum || v instanceof java.util.Date ? v : com.alibaba.fastjson.JSON.toJSON(v));
        Host.get().open(child);
    }

    @Override
    public void showMessage(String message) {
        Host.get().log(this, "message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        Host.get().log(this, "message: " + message + (detail == null ? "" : " (" + detail + ")"));
    }

    /** The client downloads the file at the URL; the journal shows it. */
    @Override
    public void download(String url) {
        Host.get().log(this, "download: " + url);
        kd.bos.standin.Attachments.downloaded(url);
    }

    @Override
    public void showTipNotification(String message) {
        Host.get().log(this, "tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.get().log(this, "error: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        result.getAllErrorInfo().forEach(e -> showErrorNotification(e.getMessage()));
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.get().log(this, "success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        // This only logs the text here, while the platform shows a message box on the client.
        Host.get().log(this, "message box: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(null, message, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(null, message, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customVaule) {
        // the first text is the message itself when the second (the detail) is empty
        String text = title == null ? message : message == null || message.isEmpty() ? title : title + " " + message;
        Host.get().confirm(this, text, listener, customVaule);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        Host.get().confirm(this, detail == null || detail.isEmpty() ? message : message + " " + detail, listener, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.invoke(this, operateKey, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        Host.get().close(this);
    }

    @Override
    public void addClientCallBack(String name) {
        Host.get().clientCallBack(this, name);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * This is empty in this stub, while the platform saves the show parameter into the page cache
     * so that later changes to it are kept.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Host.get().log(this, "set " + e.getProperty().getName() + " = " + Host.text(e.getChangeSet()[0].getNewValue()));
        fire(p -> p.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    /** Fires the binding events, as after opening or refreshing. */
    public void bind() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        for (String key : new ArrayList<>(controls.keySet())) {
            updateView(key);
        }
    }
}
