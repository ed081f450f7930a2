// Stand-in for the neighbouring module kd.swc.hsbp: calls a service of another HR app. The services are
// registered here by "app.service.method"; the hrcs message service's API description comes from the store
// (hrcs_apideploy.xmldesc), the hrpi person service reads hrpi rows of the store.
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

    static {
        // hrpi person service: the records of an hrpi entity (args: entity, version id, -, business id of the person,
        // employee or employment they belong to) as maps; a base-data value is also given as "<field>_id".
        register("hrpi", "IHRPIPersonSyncService", "listInfo", args -> {
            java.util.List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (Map<String, Object> row : kd.bos.standin.Store.get().rows((String) args[0])) {
                boolean byId = args[1] != null && kd.bos.standin.Values.toLong(row.get("id")) == kd.bos.standin.Values.toLong(args[1]);
                boolean byOwner = args[3] != null && java.util.stream.Stream.of("person", "employee", "depemp")
                        .anyMatch(f -> row.get(f) != null && kd.bos.standin.Values.toLong(row.get(f)) == kd.bos.standin.Values.toLong(args[3]));
                if (byId || byOwner) {
                    Map<String, Object> info = new HashMap<>(row);
                    row.forEach((k, v) -> info.put(k + "_id", v));
                    info.put("iscurrentversion", Boolean.valueOf(String.valueOf(row.get("iscurrentversion"))));
                    list.add(info);
                }
            }
            return list;
        });
    }

    private SWCMServiceUtils() {
    }

    private static void register(String appId, String serviceName, String methodName, Function<Object[], Object> service) {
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
