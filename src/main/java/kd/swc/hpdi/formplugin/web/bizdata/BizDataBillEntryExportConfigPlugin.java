/*
 * Serves as the export-config dialog for business data bill entries. It hides the fields the
 * caller lists in the custom param hideen_entry_fields and loads entry rows in index ranges
 * through BizDataBillEntryGridHelper, while the base export plugin drives the export. The security
 * flag check runs before the base open logic.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.export.SWCExportEntryConfigPlugin;

public class BizDataBillEntryExportConfigPlugin extends SWCExportEntryConfigPlugin {
	private static Log log = LogFactory.getLog(BizDataBillEntryExportConfigPlugin.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs evt) {
		// 增加是否启用薪酬福利权限平台的参数判断
		SWCSecurityServiceHelper.checkSwcSecurityFlag(evt);
		super.preOpenForm(evt);
	}
	@Override
	protected void addIgnoreSet(IFormView entryView, Set<String> ignoreSet) {
		String hideenEntryFields = (String)entryView.getFormShowParameter().getCustomParam("hideen_entry_fields");
		// The param is a comma-separated list of field keys, and empty tokens are skipped; for
		// example, "a,,b" adds a and b to the ignore set.
		String[] hideenEntryFieldArr = hideenEntryFields.split(",");
		for(int i = 0 ; i < hideenEntryFieldArr.length ; i++) {
			String fieldTemp = hideenEntryFieldArr[i];
			if(SWCStringUtils.isEmpty(fieldTemp)) {
				continue;
			}
			ignoreSet.add(fieldTemp);
		}
	}

	@Override
	protected DynamicObject[] getEntryEntity(IFormView entryView, String entryKey, int startIndex, int endIndex, IDataModel model, Map<String, Object> param) {
		log.info("EntryExport.log...getEntryEntity..getEntryDataEntitiesCore...begin...{}...{}", startIndex, endIndex);
		// Each call loads only the rows from startIndex to endIndex through the grid helper, with
		// null as its last argument. The entry key, model and param arguments are not used here.
		List<DynamicObject> ret = BizDataBillEntryGridHelper.getEntryDataEntitiesCoreFull(entryView, startIndex, endIndex, null);
		log.info("EntryExport.log...getEntryEntity..getEntryDataEntitiesCore...end.....{}...{}", startIndex, endIndex);

		// The helper's list is copied into the array form that the base export plugin expects.
		return ret.toArray(new DynamicObject[0]);
	}

}
