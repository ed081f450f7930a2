// Stand-in for the host platform: code rules from the store (entity bos_coderule: bizobject = form number, prefix,
// seriallength, currentserial); a new number is the prefix and the next serial, zero-padded, and the serial is saved.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /** The enabled code rule of the form, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return find(entityNumber) == null ? null : new CodeRuleInfo();
    }

    /** The next number of the form's code rule; null when it has none. */
    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        DynamicObject rule = find(entityNumber);
        if (rule == null) {
            return null;
        }
        int serial = rule.getInt("currentserial") + 1;
        rule.set("currentserial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        int length = Math.max(rule.getInt("seriallength"), 1);
        return prefix + String.format("%0" + length + "d", serial);
    }

    private static DynamicObject find(String entityNumber) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule", "id,bizobject,prefix,seriallength,currentserial",
                new QFilter[]{new QFilter("bizobject", "=", entityNumber), new QFilter("enable", "=", "1")});
        return rules.length == 0 ? null : rules[0];
    }
}
