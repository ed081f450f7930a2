// Stand-in for the neighbouring module kd.swc.hsbp: calls a service of another HR app. The services are
// registered here by "app.service.method"; the hrcs message service's API description comes from the store
// (hrcs_apideploy.xmldesc). Other parts register theirs with register().
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SWCMServiceUtils {
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    static {
        register("hrcs", "IHRCSMsgService", "getXMLDescById", args -> {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(args[0], "hrcs_apideploy");
            return api == null ? null : api.getString("xmldesc");
        });
        // hrcs prompt service: the tips (hpdi_payrollactgtips.tips) kept for the given object's entity and field.
        register("hrcs", "IHRCSService", "queryPromptContent", args -> {
            DynamicObject key = (DynamicObject) args[2];
            java.util.List<String> tips = new java.util.ArrayList<>();
            for (DynamicObject row : BusinessDataServiceHelper.load((String) args[0], "id,entityobject,fieldnumber,tips",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("fieldnumber", "=", key.getString("fieldnumber"))})) {
                if (key.getDynamicObject("entityobject") != null && row.getDynamicObject("entityobject") != null
                        && key.getString("entityobject.id").equals(row.getString("entityobject.id"))) {
                    tips.add(row.getString("tips"));
                }
            }
            return tips;
        });
    }

    private SWCMServiceUtils() {
    }

    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> service) {
        SERVICES.put(appId + "." + serviceName + "." + methodName, service);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        Function<Object[], Object> service = SERVICES.get(appId + "." + serviceName + "." + methodName);
        if (service == null) {
            throw new IllegalStateException("No service " + appId + "." + serviceName + "." + methodName);
        }
        return service.apply(args);
    }
}
