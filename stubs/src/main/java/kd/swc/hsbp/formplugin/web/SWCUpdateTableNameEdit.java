// Stand-in for the neighbouring module kd.swc.hsbp: base-data edit plug-in whose tab is named after the record.
package kd.swc.hsbp.formplugin.web;

import java.util.EventObject;

import kd.swc.hsbp.business.tab.UpdateTabNameHelper;

public class SWCUpdateTableNameEdit extends SWCDataBaseEdit {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        UpdateTabNameHelper.updateTabName(getView(), "name");
    }
}
