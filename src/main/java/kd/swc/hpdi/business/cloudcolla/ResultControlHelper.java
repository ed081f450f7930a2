package kd.swc.hpdi.business.cloudcolla;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Fills the rule-engine result controls: which parameter a field's result sets (its schema), the
 * scene's parameters, the value and the page state.
 */
public class ResultControlHelper {

    private static final ResultControlHelper INSTANCE = new ResultControlHelper();

    private ResultControlHelper() {
    }

    public static ResultControlHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The result parameter of one field: for type "03" (execution parameter) the scene's output
     * parameter "entity_field", otherwise the entity's field "entity.entity.field". A list of one
     * map {param, displayParam, basedata}; empty when the field is unknown.
     */
    public Object getFilterResult(long sceneId, String entityNumber, String fieldNumber, String type) {
        List<Map<String, Object>> schema = new ArrayList<>(1);
        Map<String, Object> item = new LinkedHashMap<>(4);
        if ("03".equals(type)) {
            DynamicObject scene = new HRBaseServiceHelper("brm_scene").loadSingle(sceneId);
            if (scene == null) {
                return schema;
            }
            String number = entityNumber + '_' + fieldNumber;
            for (DynamicObject row : scene.getDynamicObjectCollection("sceneoutputparams")) {
                if (number.equals(row.getString("outputnumber"))) {
                    item.put("param", number);
                    item.put("displayParam", row.getString("outputname"));
                    item.put("basedata", "basedata".equalsIgnoreCase(row.getString("outputparamstype")));
                    schema.add(item);
                }
            }
            return schema;
        }
        if (entityNumber == null || entityNumber.isEmpty()) {
            return schema;
        }
        MainEntityType type04 = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = type04.getProperties().get(fieldNumber);
        if (property == null) {
            return schema;
        }
        item.put("param", entityNumber + '.' + entityNumber + '.' + fieldNumber);
        item.put("displayParam", type04.getDisplayName().getLocaleValue() + '.'
                + (property.getDisplayName() == null ? fieldNumber : property.getDisplayName().getLocaleValue()));
        item.put("basedata", property instanceof BasedataProp);
        schema.add(item);
        return schema;
    }

    public Object getSchemeParamValue(long sceneId) {
        return ParamsUtil.getInputValueParamMap(sceneId);
    }

    /**
     * Sets the control's schema and scene parameters; a value or page state that is null leaves
     * the control's one as it is.
     */
    public void updateResultControlData(IFormView view, String controlKey, Object schema, Object schemeParams,
            String value, String pageState) {
        RuleControl control = view.getControl(controlKey);
        control.setSchema(schema);
        control.setSchemeParams(schemeParams);
        if (value != null) {
            control.setValueAndUpdateControl(value);
        }
        if (pageState != null) {
            control.setPageState(pageState);
        }
    }
}
