// Stand-in for the neighbouring module kd.swc.hsbp: the administrative organisation tree (haos_adminorghr rows
// with their parentorg): an organisation and every organisation below it, as maps with "orgId".
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AdminOrgHelper {
    public static List<Map<String, Object>> getAllSubAdminOrg(Long adminOrgId) {
        List<DynamicObject> orgs = Store.get().load("haos_adminorghr", new QFilter[0]);
        List<Long> ids = new ArrayList<>();
        ids.add(adminOrgId);
        for (int i = 0; i < ids.size(); i++) {
            for (DynamicObject org : orgs) {
                DynamicObject parent = org.getDynamicObject("parentorg");
                Long id = org.getLong("id");
                if (parent != null && ids.get(i).equals(parent.getLong("id")) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long id : ids) {
            Map<String, Object> m = new HashMap<>();
            m.put("orgId", id);
            result.add(m);
        }
        return result;
    }
}
