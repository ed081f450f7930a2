/*
 * Serves as the entry export entry point on business data bill forms. The export-by-template
 * operation first picks the entry key, stores it in the page cache and counts the rows. If there
 * are rows, it asks the user to confirm; with no rows it only shows a tip. confirmCallBack runs
 * the data and function permission check and then acts on the callback id. One id opens the
 * export-config form modally and passes it the page id, cached values and hidden-field list. The
 * other id downloads the import template for all rows through
 * BizDataBillEntryImpTplDownLoadHelper.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.export.SWCExportDynamicEntryPlugin;

/**
 * 业务数据单据 分录导出入口
 *
 */
public class BizDataBillEntryExportPlugin extends SWCExportDynamicEntryPlugin {

	/** 导出确认标识 */
	private static final String CONFIRM_EXPORT = "confirm_exprot";

	/** 模板下载确认标识 */
	private static final String CONFIRM_EXPORTTPL = "confirm_exprotbytpl";

	/**
	 * This string is used both as the custom param name for the entry key and as the page-cache
	 * key that confirmCallBack reads later.
	 */
	private static final String EXPORT_ENTRYKEY = "EXPORT_ENTRYKEY";

	private static final String OP_EXPORTTPL = "donothing_exportbytpl";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
		//点击按模板导出按钮的逻辑
        if (OP_EXPORTTPL.equals(operateKey)) {
            IFormView view = getView();
            //此处需要动态获取当前分录标识
            String entryKey = (String) view.getFormShowParameter().getCustomParam(EXPORT_ENTRYKEY);
            // A missing or empty entry key falls back to entryentity. It is cached because the
            // confirm callback runs in a later request and cannot see this local value.
            entryKey = SWCStringUtils.isEmpty(entryKey) ? "entryentity" : entryKey;
            getView().getPageCache().put(EXPORT_ENTRYKEY, entryKey);
            // The count comes from BizDataBillEntryGridHelper, which works on the current view
            // alone.
            int rowCount = getEntryRowCount(view, entryKey);
            String noDataMsg = ResManager.loadKDString("暂无数据可以导出。", "BizDataBillEntryExportPlugin_0", "swc-hpdi-formplugin", new Object[0]);
            // An empty entry shows a tip and returns without asking for confirmation.
            if (rowCount == 0) {
                getView().showTipNotification(noDataMsg);
                return;
            }
            // MessageFormat inserts the count with locale number formatting; for example, 1234
            // rows shows as "1,234" in most locales.
            String msg = MessageFormat
            		.format(ResManager.loadKDString("本次将导出{0}行数据，点击“确定”开始执行。", "BizDataBillEntryExportPlugin_1", "swc-hpdi-formplugin", new Object[0]), rowCount);
            // The callback id CONFIRM_EXPORTTPL sends the user's answer to the template-download
            // branch of confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_EXPORTTPL, this);
            view.showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
        }
	}

	protected int getEntryRowCount(IFormView view, String entryKey) {
		int rowCount = BizDataBillEntryGridHelper.getRowCountCore(getView());
		return rowCount;
	}

	@Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
		// The permission check runs before either branch and is passed true as its second
		// argument.
		SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(getView(), true);
        // 导出操作
        if (CONFIRM_EXPORT.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String pageId = getView().getPageId();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hpdi_bizdatabillentryexportconfig");
            SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The page id lets the modal config form find this view.
            showParameter.setCustomParam("pageid", pageId);

            showParameter.setCustomParam("EXPORT_TOTAL", getView().getPageCache().get("EXPORT_TOTAL"));
            showParameter.setCustomParam("entrykey", getView().getPageCache().get("EXPORT_ENTRYKEY"));
            // EXPORT_TOTAL, the entry key and EntryColumnWrapper are taken from this view's page
            // cache. hideen_entry_fields is forwarded from this form's own show parameter, and the
            // config plugin later splits it into its ignore set.
            showParameter.setCustomParam("entryColumnWrapper", getView().getPageCache().get("EntryColumnWrapper"));
            String hideenEntryFields = (String)getView().getFormShowParameter().getCustomParam("hideen_entry_fields");
            showParameter.setCustomParam("hideen_entry_fields", hideenEntryFields);
            getView().showForm(showParameter);
        }
        // 模板下载操作
        if (CONFIRM_EXPORTTPL.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String entryKey = "entryentity";
            // The helper is built with the current view, the fixed key entryentity, null and "2",
            // and then downloads the template with all rows.
            BizDataBillEntryImpTplDownLoadHelper tplDownLoadHelper = new BizDataBillEntryImpTplDownLoadHelper(getView(), entryKey, null,"2");
            tplDownLoadHelper.downloadTemplateAll();
        }
    }
}
