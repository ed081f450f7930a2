// Stand-in for the host platform: a data object as a JSON map of its plain values (references by id, rows left out).
package kd.bos.workflow.engine.impl.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectJsonSerializer {
    private DynamicObjectJsonSerializer() {
    }

    public static Map<String, Object> convertDynamicObjectToJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        if (obj == null) {
            return json;
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p);
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).getLocaleValue();
            }
            json.put(p.getName(), v);
        }
        return json;
    }
}
