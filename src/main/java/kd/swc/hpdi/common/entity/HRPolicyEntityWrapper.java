package kd.swc.hpdi.common.entity;

import java.io.Serializable;

/**
 * The policy set for one field-rule tree node. Either it reuses an existing field rule
 * (useExist, existFieldRuleId), or it carries a new policy that is saved under a new field rule
 * id.
 */
public class HRPolicyEntityWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeId;

    private boolean useExist;

    private Long existFieldRuleId;

    private Long newFieldRuleId;

    private HRPolicyEntity policy;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isUseExist() {
        return useExist;
    }

    public void setUseExist(boolean useExist) {
        this.useExist = useExist;
    }

    public Long getExistFieldRuleId() {
        return existFieldRuleId;
    }

    public void setExistFieldRuleId(Long existFieldRuleId) {
        this.existFieldRuleId = existFieldRuleId;
    }

    public void setNewFieldRuleId(Long newFieldRuleId) {
        this.newFieldRuleId = newFieldRuleId;
    }

    public HRPolicyEntity getPolicy() {
        return policy;
    }

    public void setPolicy(HRPolicyEntity policy) {
        this.policy = policy;
    }

    /**
     * The field rule id the node refers to: the existing one when reused, otherwise the new one.
     */
    public Long calRuleId() {
        return useExist ? existFieldRuleId : newFieldRuleId;
    }
}
