package kd.swc.hpdi.business.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hpdi.common.entity.HRPolicyEntity;

class PayRollActGrpHelperTest {
    @Test
    void defaultResultIsValidOnlyWhenOffOrEveryItemHasAValue() {
        HRPolicyEntity policy = new HRPolicyEntity();
        policy.setIsDefaultResult(true);
        policy.setResults("{\"resultList\":[{\"param\":\"a\",\"value\":\"1\"},{\"param\":\"b\",\"value\":\" \"}]}");
        assertFalse(PayRollActGrpHelper.validPolicyResults(policy));
        policy.setIsDefaultResult(false);
        assertTrue(PayRollActGrpHelper.validPolicyResults(policy));
        assertTrue(PayRollActGrpHelper.validPolicyResults(null));
        assertTrue(PayRollActGrpHelper.isNullParamOfResult(null));
        assertFalse(PayRollActGrpHelper.isNullParamOfResult("{\"resultList\":[{\"param\":\"a\",\"value\":\"1\"}]}"));
    }

    @Test
    void conditionTextPrefersDisplayTexts() {
        assertEquals("组织 == 华东公司; org != 200", PayRollActGrpHelper.formatRuleConditionInfo(
                "{\"conditionList\":[{\"param\":\"org\",\"displayParam\":\"组织\",\"operators\":\"==\",\"value\":\"100\",\"displayValue\":\"华东公司\"},"
                        + "{\"param\":\"org\",\"operators\":\"!=\",\"value\":\"200\"}]}"));
        assertEquals("", PayRollActGrpHelper.formatRuleResultInfo(null));
    }
}
