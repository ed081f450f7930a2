/*
 * Form plugin for a collaboration rule edit page. After data binding it hides the panel
 * "flexpanelap1" for any request language other than simplified Chinese. A click on the label
 * "labelap" opens the form "hpdi_cdmruleguid" as a modal dialog; registerListener must attach this
 * plugin as the label's click listener, or click never receives that label's events.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;

public class CdmCollaRuleEdit extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Lang lang = RequestContext.get().getLang();
        if (!Lang.zh_CN.equals(lang)) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label label = this.getControl("labelap");
        label.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Keys are compared ignoring case, so "LabelAP" would also open the guide.
        if ("labelap".equalsIgnoreCase(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("hpdi_cdmruleguid");
            this.getView().showForm(formShowParameter);
        }
    }
}
