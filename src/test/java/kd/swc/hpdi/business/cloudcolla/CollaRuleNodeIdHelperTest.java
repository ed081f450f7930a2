package kd.swc.hpdi.business.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CollaRuleNodeIdHelperTest {
    private final CollaRuleNodeIdHelper helper = CollaRuleNodeIdHelper.getInstance();

    @Test
    void fieldIdsCarryTheirPartsAndOnlyFieldsCountAsFields() {
        String id = helper.genObjectFieldNodeId("L3", 1001L, 2002L, "hsas_salaryfile", "org", true);
        String moved = helper.reGen(id, "L4").get();
        assertEquals("1001", helper.parseActionId(moved).get());
        assertEquals("2002", helper.parseOperateId(moved).get());
        assertEquals("hsas_salaryfile", helper.parseEntityNumber(moved).get());
        assertEquals("org", helper.parseFieldNumber(moved).get());
        assertEquals("true", helper.parseIsMustInput(moved).get());
        assertTrue(helper.isField(moved));
        assertTrue(helper.isField(helper.genExeParamNodeId(1L, 2L, "e", "f", false)));
        assertFalse(helper.isField(helper.genKeyFieldNodeId(1L, 2L, "e")));
        assertFalse(helper.parseFieldNumber(helper.genActionNodeId(1L)).isPresent());
        assertFalse(helper.parseActionId("not a node").isPresent());
    }
}
