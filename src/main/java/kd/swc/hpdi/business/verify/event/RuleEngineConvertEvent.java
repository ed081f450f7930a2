package kd.swc.hpdi.business.verify.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posted on the summary verify bill event bus to turn rule-engine field values into verify bills. Input keys:
 * "billFieldValues" (bill id -> trigger id -> card data) and "summaryVerifyBill" (DynamicObject[]). Subscribers
 * fill the output: form id -> {"success": Boolean, "data": List of verify bills with entryentity}.
 */
public class RuleEngineConvertEvent {
    private final Map<String, Object> inputData;
    private final Map<String, Map<String, Object>> outputData = new LinkedHashMap<>(16);

    public RuleEngineConvertEvent(Map<String, Object> inputData) {
        this.inputData = inputData;
    }

    public Map<String, Object> getInputData() {
        return inputData;
    }

    public Map<String, Map<String, Object>> getOutputData() {
        return outputData;
    }
}
