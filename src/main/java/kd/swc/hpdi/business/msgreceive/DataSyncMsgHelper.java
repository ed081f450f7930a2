package kd.swc.hpdi.business.msgreceive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;

/**
 * Reads collaboration rules of mixed rule classes by their "entityNumber#id" keys.
 */
public class DataSyncMsgHelper {
    private static final DataSyncMsgHelper INSTANCE = new DataSyncMsgHelper();

    public static DataSyncMsgHelper getInstance() {
        return INSTANCE;
    }

    /** The whole rules (with entryentity.payrollact and its triggers), grouped by rule class. */
    public List<DynamicObject> queryCollaRuleData(List<String> comboIds) {
        return queryCollaRuleData(comboIds, null);
    }

    /** The rules with only the given fields. Keys without a class or a numeric id are skipped. */
    public List<DynamicObject> queryCollaRuleData(List<String> comboIds, String selectFields) {
        Map<String, Set<Long>> idsByClass = new LinkedHashMap<>(16);
        for (String comboId : comboIds) {
            String[] parts = comboId.split(PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR);
            if (parts.length != 2 || parts[0].isEmpty() || !parts[1].matches("\\d+")) {
                continue;
            }
            idsByClass.computeIfAbsent(parts[0], k -> new HashSet<>(16)).add(Long.valueOf(parts[1]));
        }
        return new ArrayList<>(HPDICloudCollaHelper.getInstance().queryMultiClassObject(idsByClass, selectFields).values());
    }
}
