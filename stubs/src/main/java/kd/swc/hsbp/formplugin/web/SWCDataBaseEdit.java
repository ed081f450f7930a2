// Stand-in for the neighbouring module kd.swc.hsbp: the base of the salary modules' base-data edit plug-ins; it
// listens to the items of the form's main toolbar (tbmain).
package kd.swc.hsbp.formplugin.web;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;

public class SWCDataBaseEdit extends AbstractBasePlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }
}
