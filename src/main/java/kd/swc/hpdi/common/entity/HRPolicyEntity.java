package kd.swc.hpdi.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A policy of the rule engine: its rules in order, its usable range, and the default result
 * returned when no rule matches. nodeId is the field-rule tree node the policy was edited for.
 */
public class HRPolicyEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private Boolean enable;

    private String policyMode;

    private String nodeId;

    private Boolean isDefaultResult = Boolean.FALSE;

    private String results;

    private List<HrRuleDesignEntity> entryRuleList = new ArrayList<>(10);

    private List<HrUsableRangeEntity> entryBuList = new ArrayList<>(10);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getPolicyMode() {
        return policyMode;
    }

    public void setPolicyMode(String policyMode) {
        this.policyMode = policyMode;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Whether the policy returns its default result (results) when no rule matches.
     */
    public Boolean getIsDefaultResult() {
        return isDefaultResult;
    }

    public void setIsDefaultResult(Boolean isDefaultResult) {
        this.isDefaultResult = isDefaultResult;
    }

    /**
     * The default result, as the JSON of the default-result control.
     */
    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public List<HrRuleDesignEntity> getEntryRuleList() {
        return entryRuleList;
    }

    public void setEntryRuleList(List<HrRuleDesignEntity> entryRuleList) {
        this.entryRuleList = entryRuleList;
    }

    public List<HrUsableRangeEntity> getEntryBuList() {
        return entryBuList;
    }

    public void setEntryBuList(List<HrUsableRangeEntity> entryBuList) {
        this.entryBuList = entryBuList;
    }
}
