package kd.swc.hpdi.business.cloudcolla.fieldrule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The policy part of a field rule (hpdi_fieldrule): the default result of its field, the rule date
 * and the rule handed to the rule designer.
 */
public class PolicyHelper {

    private PolicyHelper() {
    }

    /**
     * The default result: the stored policy's, else one item for the field; with the F7 filters.
     */
    public static String buildDefaultResultValue(DynamicObject fieldRule) {
        String results = fieldRule.getString("policy.results");
        if (SWCStringUtils.isEmpty(results)) {
            results = getResultParamValue(fieldRule);
        }
        return addFilterToResult(results, fieldRule);
    }

    public static void updateRuleDate(IFormView view, Date date, DefaultResult control) {
        if (date == null || control == null) {
            return;
        }
        String format = view.getPageCache().get("ruleDateFormat");
        control.setDate(SWCStringUtils.isEmpty(format) ? SWCDateTimeUtils.formatDate(date)
                : SWCDateTimeUtils.format(date, format));
    }

    /**
     * The rule of the given rule row, or an empty one for a new rule, in the field rule's scene.
     */
    public static HrRuleDesignEntity getRule(DynamicObject fieldRule, DynamicObject ruleRow) {
        HrRuleDesignEntity rule = new HrRuleDesignEntity();
        long sceneId = fieldRule.getLong("scene.id");
        rule.setSceneId(sceneId == 0L ? null : sceneId);
        if (ruleRow != null) {
            rule.setRuleNumber(ruleRow.getString("rulenumber"));
            rule.setRuleName(ruleRow.getString("rulename"));
            rule.setFilterCondition(ruleRow.getString("filtercondition"));
            rule.setFilterResult(addFilterToResult(ruleRow.getString("filterresult"), fieldRule));
        }
        return rule;
    }

    /**
     * One result item "==" for the rule's field: an execution parameter (entrytype "2") is
     * "entity_field", an object field "entity.entity.field" (".id" added for a base-data field).
     * Null when no field is chosen.
     */
    public static String getResultParamValue(DynamicObject fieldRule) {
        String entityNumber = fieldRule.getString("triggercolla.entityobject.id");
        String fieldKey = fieldRule.getString("fieldkey");
        if (SWCStringUtils.isEmpty(entityNumber) || SWCStringUtils.isEmpty(fieldKey)) {
            return null;
        }
        ResultInfo item = new ResultInfo();
        item.setOperators("==");
        item.setValueType("2");
        item.setIndex(0);
        item.setDisplayParam(fieldRule.getString("fieldname"));
        if ("2".equals(fieldRule.getString("entrytype"))) {
            item.setParam(entityNumber + '_' + fieldKey);
        } else {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            String param = entityNumber + '.' + entityNumber + '.' + fieldKey;
            item.setParam(type.getProperties().get(fieldKey) instanceof BasedataProp ? param + ".id" : param);
        }
        RuleResultInfo result = new RuleResultInfo();
        result.getResultList().add(item);
        try {
            return SWCJSONUtils.toString(result);
        } catch (IOException e) {
            throw PayRollActGrpHelper.getDefaultException(e);
        }
    }

    /**
     * The result with the F7 filters of its base-data items: only enabled, audited data.
     */
    public static String addFilterToResult(String resultJson, DynamicObject fieldRule) {
        if (SWCStringUtils.isEmpty(resultJson)) {
            return resultJson;
        }
        try {
            RuleResultInfo result = SWCJSONUtils.cast(resultJson, RuleResultInfo.class);
            for (ResultInfo item : result.getResultList()) {
                if (item.getParam() != null && item.getParam().endsWith(".id")) {
                    item.setFilters(SWCJSONUtils.toString(Arrays.asList(new QFilter("enable", "=", "1"),
                            new QFilter("status", "=", "C"))));
                }
            }
            return SWCJSONUtils.toString(result);
        } catch (IOException e) {
            throw PayRollActGrpHelper.getDefaultException(e);
        }
    }
}
