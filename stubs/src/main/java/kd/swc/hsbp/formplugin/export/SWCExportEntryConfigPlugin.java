// Stand-in for the neighbouring module kd.swc.hsbp: the export column configuration form of an entry. It lists
// the entry's columns (custom param entryColumnWrapper, less the subclass's ignore set) with a tick each; OK
// (btnok) writes the ticked columns of every row (fetched page by page through getEntryEntity; base data by
// name) into an xlsx, downloads it and closes the form.
package kd.swc.hsbp.formplugin.export;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.export.ListExporter;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

/**
 * Lists each column of the serialized wrapper as a ticked row of columnentry, less the subclass's
 * ignore set; on btnok it writes the ticked captions, then every entry row fetched in pages of
 * 1000 up to the cached total, with values turned to text, and downloads the sheet before closing
 * the form.
 */
public class SWCExportEntryConfigPlugin extends AbstractFormPlugin {
    private static final int PAGE_SIZE = 1000;

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Set<String> ignoreSet = new HashSet<>();
        addIgnoreSet(getEntryView(), ignoreSet);
        EntryColumnWrapper wrapper = SerializationUtils.deSerializeFromBase64(
                (String) getView().getFormShowParameter().getCustomParam("entryColumnWrapper"));
        DynamicObjectCollection rows = getModel().getEntryEntity("columnentry");
        for (EntryColumnContainer c : wrapper.getContainers()) {
            if (ignoreSet.contains(c.getKey())) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("colkey", c.getKey());
            row.set("colname", c.getHeader().getLocaleValue());
            row.set("selected", Boolean.TRUE);
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            export();
        }
    }

    private void export() {
        IFormView entryView = getEntryView();
        String entryKey = (String) getView().getFormShowParameter().getCustomParam("entrykey");
        int total = Integer.parseInt(String.valueOf((Object) getView().getFormShowParameter().getCustomParam("EXPORT_TOTAL")));
        List<String> keys = new ArrayList<>();
        List<Object> captions = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity("columnentry")) {
            if (row.getBoolean("selected")) {
                keys.add(row.getString("colkey"));
                captions.add(row.getString("colname"));
            }
        }
        ListExporter exporter = new ListExporter(entryView.getModel().getDataEntityType().getDisplayName().getLocaleValue());
        exporter.writeLine(captions, 0);
        Map<String, Object> param = new HashMap<>();
        int line = 1;
        for (int start = 0; start < total; start += PAGE_SIZE) {
            int end = Math.min(total, start + PAGE_SIZE);
            for (DynamicObject row : Arrays.asList(getEntryEntity(entryView, entryKey, start, end, entryView.getModel(), param))) {
                List<Object> values = new ArrayList<>();
                for (String key : keys) {
                    values.add(text(row.getDynamicObjectType().getProperties().containsKey(key) ? row.get(key) : null));
                }
                exporter.writeLine(values, line++);
            }
        }
        String url = exporter.flush(entryView.getModel().getDataEntityType(),
                entryView.getModel().getDataEntityType().getDisplayName().getLocaleValue());
        getView().download(url);
        getView().close();
    }

    /**
     * A row gives its name, or its number when it has no name property; a date becomes yyyy-MM-dd
     * in the default zone, and a decimal drops trailing zeros, so 2.500 gives 2.5.
     */
    private static Object text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return text(o.getDynamicObjectType().getProperties().containsKey("name") ? o.get("name") : o.get("number"));
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }

    protected IFormView getEntryView() {
        return getView().getView((String) getView().getFormShowParameter().getCustomParam("pageid"));
    }

    /** Columns the form leaves out (by key). */
    protected void addIgnoreSet(IFormView entryView, Set<String> ignoreSet) {
    }

    /** The rows from startIndex (inclusive) to endIndex (exclusive) of the entry. */
    protected DynamicObject[] getEntryEntity(IFormView entryView, String entryKey, int startIndex, int endIndex, IDataModel model,
            Map<String, Object> param) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        return rows.subList(startIndex, Math.min(endIndex, rows.size())).toArray(new DynamicObject[0]);
    }
}
