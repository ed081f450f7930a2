// Stand-in for the neighbouring module kd.bos.ext.hr: a rule-engine control. It records the scene, the rule date,
// the page state, the value (condition or result JSON) and what the result parameters may be on the view, holds
// the scene parameters, and hands the value back.
package kd.bos.ext.hr.ruleengine.controls;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.control.Control;

public class RuleControl extends Control {
    private String value;
    private Object schemeParams;

    public void setScene(String scene) {
        view.updateControlState(key, "scene", scene);
    }

    public void setDate(String date) {
        view.updateControlState(key, "date", date);
    }

    public void setPageState(String pageState) {
        view.updateControlState(key, "pagestate", pageState);
    }

    public String getValue() {
        return value;
    }

    /** Sets the value (the user's edit, or a plug-in's) and shows it. */
    public void setValueAndUpdateControl(String value) {
        this.value = value;
        view.updateControlState(key, "value", value);
    }

    /** The result parameters the control offers (a JSON-serialisable list). */
    public void setSchema(Object schema) {
        view.updateControlState(key, "schema", schema == null ? null : JSON.toJSONString(schema));
    }

    public void setSchemeParams(Object schemeParams) {
        this.schemeParams = schemeParams;
    }

    /** Checks the value: every condition or result item needs its parameter, operator and value. */
    public RuleValidateInfo validate() {
        return RuleValidateInfo.of(this);
    }
}
