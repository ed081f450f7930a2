// Stand-in for the neighbouring module kd.bos.ext.hr: a rule-engine control. It holds the scene, the rule date, the
// page state, the value (condition or result JSON) and what the result parameters may be, records them on the view,
// and hands the value back.
package kd.bos.ext.hr.ruleengine.controls;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.control.Control;

public class RuleControl extends Control {
    private String scene;
    private String date;
    private String pageState;
    private String value;
    private Object schema;
    private Object schemeParams;

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
        view.updateControlState(key, "scene", scene);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
        view.updateControlState(key, "date", date);
    }

    public String getPageState() {
        return pageState;
    }

    public void setPageState(String pageState) {
        this.pageState = pageState;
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
    public Object getSchema() {
        return schema;
    }

    public void setSchema(Object schema) {
        this.schema = schema;
        view.updateControlState(key, "schema", schema == null ? null : JSON.toJSONString(schema));
    }

    public Object getSchemeParams() {
        return schemeParams;
    }

    public void setSchemeParams(Object schemeParams) {
        this.schemeParams = schemeParams;
    }

    /** Checks the value: every condition or result item needs its parameter, operator and value. */
    public RuleValidateInfo validate() {
        return RuleValidateInfo.of(this);
    }
}
