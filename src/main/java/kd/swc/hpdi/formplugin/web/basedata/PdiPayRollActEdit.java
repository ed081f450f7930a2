/*
 * After data loads, passes the view, the triggercolla entry and the istriggercollasyspreset field
 * to OpBasedataHelper.initEntryIsSysPreset.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.EventObject;

import kd.bos.bill.IBillPlugin;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hpdi.business.basedata.OpBasedataHelper;

/**
 * Description: 薪酬项目动作定义编辑插件
 */
public class PdiPayRollActEdit extends AbstractFormPlugin implements IBillPlugin {

    @Override
    public void afterLoadData(EventObject evt) {
        OpBasedataHelper.initEntryIsSysPreset(this.getView(), "triggercolla", "istriggercollasyspreset");
        // Clears the changed flag, so values written during loading do not leave the model marked
        // as modified.
        this.getModel().setDataChanged(false);
    }

}
