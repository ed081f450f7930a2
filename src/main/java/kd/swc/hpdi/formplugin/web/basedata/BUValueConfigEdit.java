/*
 * Before each bind, fills the display field api_select on every entryentity row by joining the
 * row's apideploy id, apideployentity and apideployentityfield with dots. The parent class's
 * beforeBindData runs first.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.formplugin.web.SWCUpdateTableNameEdit;

public class BUValueConfigEdit extends SWCUpdateTableNameEdit {
    private static final String SWC_HPDI_FORMPLUGIN = "swc-hpdi-formplugin";
    private static final String SIMPLE_NAME = BUValueConfigEdit.class.getSimpleName();
    /*接口*/
    private static final String API_SELECT = "api_select";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            Long apiDeoloyId = dynamicObject.getLong("apideploy.id");
            String apideployentity = dynamicObject.getString("apideployentity");
            String apideployentityfield = dynamicObject.getString("apideployentityfield");
            // For id 100, entity "hr_x" and field "name", the row shows "100.hr_x.name". String
            // concatenation renders a null entity or field string as "null".
            String viewString = apiDeoloyId + "." + apideployentity + "." + apideployentityfield;
            this.getModel().setValue(API_SELECT, viewString, i);
        }
    }
}
