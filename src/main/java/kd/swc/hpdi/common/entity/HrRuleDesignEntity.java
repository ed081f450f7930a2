package kd.swc.hpdi.common.entity;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One rule of the rule engine: number, name, scene, condition and result (both JSON), order and
 * enable flag. It travels as JSON in page caches and form parameters, and as the return data of
 * the rule design dialogs.
 */
public class HrRuleDesignEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String ruleNumber;

    private String ruleName;

    private Long sceneId;

    private String filterCondition;

    private String filterResult;

    private Integer ruleOrder;

    private Boolean ruleEnable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getFilterResult() {
        return filterResult;
    }

    public void setFilterResult(String filterResult) {
        this.filterResult = filterResult;
    }

    public Integer getRuleOrder() {
        return ruleOrder;
    }

    public void setRuleOrder(Integer ruleOrder) {
        this.ruleOrder = ruleOrder;
    }

    public Boolean getRuleEnable() {
        return ruleEnable;
    }

    public void setRuleEnable(Boolean ruleEnable) {
        this.ruleEnable = ruleEnable;
    }

    /**
     * The rule of a stored rule design (number, name, scene, condition, result, order, enable).
     */
    public static HrRuleDesignEntity fromDynamicObject(DynamicObject ruleDesign) {
        HrRuleDesignEntity rule = new HrRuleDesignEntity();
        rule.setId(ruleDesign.getLong("id"));
        rule.setRuleNumber(ruleDesign.getString("number"));
        rule.setRuleName(ruleDesign.getString("name"));
        long sceneId = ruleDesign.getLong("scene.id");
        rule.setSceneId(sceneId == 0L ? null : sceneId);
        rule.setFilterCondition(ruleDesign.getString("conditions"));
        rule.setFilterResult(ruleDesign.getString("results"));
        rule.setRuleOrder(ruleDesign.getInt("ruleorder"));
        rule.setRuleEnable("1".equals(ruleDesign.getString("enable")));
        return rule;
    }

    /**
     * The rule as JSON, readable back with JSON.parseObject(json, HrRuleDesignEntity.class).
     */
    public String toJson() {
        return JSON.toJSONString(this);
    }
}
