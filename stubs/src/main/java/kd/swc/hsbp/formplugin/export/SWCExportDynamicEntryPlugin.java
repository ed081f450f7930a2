// Stand-in for the neighbouring module kd.swc.hsbp: the export entry point of a form with a dynamic entry:
// operation donothing_export counts the entry's rows, caches the count, entry key and columns, notes the entry
// columns the form hides (custom param hideen_entry_fields) and asks "export n rows?" (call back confirm_exprot);
// the subclass opens the column configuration on Yes.
package kd.swc.hsbp.formplugin.export;

import java.text.MessageFormat;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;

public class SWCExportDynamicEntryPlugin extends AbstractFormPlugin {
    public static final String OP_EXPORT = "donothing_export";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (!OP_EXPORT.equals(args.getOperateKey())) {
            return;
        }
        IFormView view = getView();
        String entryKey = (String) view.getFormShowParameter().getCustomParam("EXPORT_ENTRYKEY");
        entryKey = entryKey == null || entryKey.isEmpty() ? "entryentity" : entryKey;
        int rowCount = getEntryRowCount(view, entryKey);
        if (rowCount == 0) {
            view.showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "SWCExportDynamicEntryPlugin_0", "swc-hsbp-formplugin"));
            return;
        }
        view.getPageCache().put("EXPORT_TOTAL", String.valueOf(rowCount));
        view.getPageCache().put("EXPORT_ENTRYKEY", entryKey);
        view.getPageCache().put("EntryColumnWrapper",
                SerializationUtils.serializeToBase64(SWCExportEntryHelper.readEntryColumnInfo(view, entryKey)));
        view.getFormShowParameter().setCustomParam("hideen_entry_fields", hiddenFields(view, entryKey));
        String msg = MessageFormat.format(ResManager.loadKDString("本次将导出{0}行数据，点击“确定”开始执行。",
                "SWCExportDynamicEntryPlugin_1", "swc-hsbp-formplugin"), rowCount);
        view.showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_exprot", this));
    }

    private static String hiddenFields(IFormView view, String entryKey) {
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty p : view.getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperties()) {
            if (Boolean.FALSE.equals(view.getControlState(p.getName(), "visible"))) {
                fields.append(p.getName()).append(',');
            }
        }
        return fields.toString();
    }

    protected int getEntryRowCount(IFormView view, String entryKey) {
        return view.getModel().getEntryRowCount(entryKey);
    }
}
