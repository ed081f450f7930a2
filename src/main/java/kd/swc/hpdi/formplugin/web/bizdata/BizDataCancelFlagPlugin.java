/*
 * Shows how many rows are selected in the parent form's "entryentity" entry and how many of those
 * have data approve status "1", then passes control back to the parent after a save. The counts
 * are worked out in beforeBindData, so both labels are filled before the form is first shown. A
 * "dosave" operation returns data to the parent and closes this form.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;

/**
 * @Description 业务数据注销标识表单插件
 */
public class BizDataCancelFlagPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs evt) {
		// The security flag is checked before the base open handling runs.
		SWCSecurityServiceHelper.checkSwcSecurityFlag(evt);
		super.preOpenForm(evt);
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		init();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		switch (key) {
		case "dosave":
			afterSaveDo();
			break;
		default:
			break;
		}
	}

	/**
	 * 初始数据
	 */
	private void init() {
		// 获取父页面选中的行号
		int[] selectRows = BizDataHelper.getEntryIndexArrByEntryName(this.getView().getParentView(), "entryentity");
		DynamicObjectCollection bizDataBillEntry = this.getView().getParentView().getModel().getEntryEntity("entryentity");
		DynamicObject bizDataDy = null;
		int flagNum = 0;
		String dataApproveStatus = "";
		// The row indexes come from the parent's selection, so they index into the same parent
		// entry collection read above.
		for (int row : selectRows) {
			// 根据行号获取行值
			bizDataDy = (DynamicObject) bizDataBillEntry.get(row);
			dataApproveStatus = bizDataDy.getString("dataapprovestatus");
			// Example: five selected rows, two of them with status "1", give totalnum 5 and
			// flagnum 2. With no selection, both labels show 0.
			if ("1".equals(dataApproveStatus)) {
				flagNum++;
			}
		}
		Label labelTotal = (Label) this.getView().getControl("totalnum");
		labelTotal.setText(String.valueOf(selectRows.length));
		Label labelFlag = (Label) this.getView().getControl("flagnum");
		labelFlag.setText(String.valueOf(flagNum));
	}
	
	/**
	 * 返回页面赋值
	 */
	private void afterSaveDo() {
		this.getView().returnDataToParent("hpdi_bizdatacancelflag");
		this.getView().close();
	}

}
