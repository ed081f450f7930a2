/*
 * After binding, reads the JSON object in the custom parameter billData and shows its reviseReason
 * and reviseDesc values on the revisereason and revisedesc labels. Nothing changes when the
 * parameter is absent.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.MapUtils;

public class EmpSingleReviseDetailEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject evt) {
        Object billDataObj = this.getView().getFormShowParameter().getCustomParam("billData");
        if (null == billDataObj) {
            return;
        }
        Map<String, Object> billData = SerializationUtils.fromJsonString((String) billDataObj, Map.class);

        Label reviseReason = (Label) this.getControl("revisereason");
        Label reviseDesc = (Label) this.getControl("revisedesc");

        // A key missing from billData gives a null text through MapUtils.getString.
        reviseReason.setText(MapUtils.getString(billData, "reviseReason"));
        reviseDesc.setText(MapUtils.getString(billData, "reviseDesc"));
    }

}
