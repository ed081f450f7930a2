// Stand-in for the neighbouring module kd.hr.hbp: the structure projects of the organisation: the first default
// one is the administrative structure (haos_structproject row marked isdefault, else id 1010).
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class DefaultStructProjectProcessor {
    public Long getDefaultFirstStructProjectId() {
        if (Meta.exists("haos_structproject")) {
            List<DynamicObject> rows = Store.get().load("haos_structproject", new QFilter[]{new QFilter("isdefault", "=", "1")});
            if (!rows.isEmpty()) {
                return rows.get(0).getLong("id");
            }
        }
        return 1010L;
    }
}
