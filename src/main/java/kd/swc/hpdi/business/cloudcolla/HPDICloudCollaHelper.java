package kd.swc.hpdi.business.cloudcolla;

import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Collaboration settings of the module: which task arrangement class is in use, and loading objects of several
 * arrangement, task or rule classes at once.
 */
public class HPDICloudCollaHelper {
    /** The arrangement class of the single-person edition (org, task centres). */
    public static final String TASK_RULE = "hpdi_taskrule";
    /** The arrangement class of the collaboration edition (management org, collaboration tasks). */
    public static final String TASK_ARRANGE = "hpdi_taskarrange";

    private static final HPDICloudCollaHelper INSTANCE = new HPDICloudCollaHelper();

    public static HPDICloudCollaHelper getInstance() {
        return INSTANCE;
    }

    /** Whether the collaboration edition is switched on (parameter hpdi_collactrparam.collactrfunctional). */
    public boolean getCollaCtrFunctional() {
        DynamicObject param = new SWCDataServiceHelper("hpdi_collactrparam").queryOne("collactrfunctional", new QFilter[0]);
        return param != null && param.getBoolean("collactrfunctional");
    }

    /** The entity number of the task arrangement class in use. */
    public String getCurrentTaskArrangeNumber() {
        return getCollaCtrFunctional() ? TASK_ARRANGE : TASK_RULE;
    }

    /** Loads the objects of each entity by id: row = entity number, column = id. */
    public Table<String, Long, DynamicObject> queryMultiClassObject(Map<String, Set<Long>> idsByEntity) {
        return queryMultiClassObject(idsByEntity, null);
    }

    /** Same, reading only the given fields (all fields when null). */
    public Table<String, Long, DynamicObject> queryMultiClassObject(Map<String, Set<Long>> idsByEntity, String selectFields) {
        Table<String, Long, DynamicObject> result = HashBasedTable.create();
        for (Map.Entry<String, Set<Long>> e : idsByEntity.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper(e.getKey());
            DynamicObject[] objects = selectFields == null ? helper.query(e.getValue().toArray())
                    : helper.query(selectFields, new QFilter[]{new QFilter("id", "in", e.getValue())});
            for (DynamicObject o : objects) {
                result.put(e.getKey(), o.getLong("id"), o);
            }
        }
        return result;
    }
}
