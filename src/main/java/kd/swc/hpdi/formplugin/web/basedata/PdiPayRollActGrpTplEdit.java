/*
 * After data loads, flags which payrollact entry rows are system preset through the
 * ispayrollactsyspreset field, then marks the model unchanged so this setup doesn't count as a
 * user edit.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.EventObject;

import kd.bos.bill.IBillPlugin;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hpdi.business.basedata.OpBasedataHelper;

/**
 * 
 * 薪酬项目组设置 表单插件
 *
 */
public class PdiPayRollActGrpTplEdit extends AbstractFormPlugin implements IBillPlugin {

    @Override
    public void afterLoadData(final EventObject evt) {
        OpBasedataHelper.initEntryIsSysPreset(this.getView(), "payrollact", "ispayrollactsyspreset");
        this.getModel().setDataChanged(false);
    }

}
