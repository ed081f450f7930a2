// Stand-in for the neighbouring module kd.bos.ext.hr: the input parameters of a rule-engine scene, read from the
// scene's sceneinputparams rows (number -> name).
package kd.bos.ext.hr.ruleengine.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParamsUtil {
    private ParamsUtil() {
    }

    public static Map<String, Object> getInputValueParamMap(Long sceneId) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (sceneId == null || sceneId == 0L) {
            return params;
        }
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "brm_scene");
        if (scene == null) {
            return params;
        }
        for (DynamicObject row : scene.getDynamicObjectCollection("sceneinputparams")) {
            params.put(row.getString("inputnumber"), row.getString("inputname"));
        }
        return params;
    }
}
