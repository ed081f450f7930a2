// Stand-in for the neighbouring module kd.bos.ext.hr: the outcome of checking a rule control: success and messages.
// A condition is {"conditionList": [{"param", "operators", "value", ...}]}, a result {"resultList": [...]}; each item
// needs its parameter, operator and value.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;

public class RuleValidateInfo {
    private boolean success = true;
    private final List<String> msgList = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    private void addMsg(String msg) {
        success = false;
        msgList.add(msg);
    }

    /** Checks a control's value. */
    public static RuleValidateInfo of(RuleControl control) {
        RuleValidateInfo info = new RuleValidateInfo();
        boolean condition = control instanceof RuleCondition;
        String value = control.getValue();
        JSONArray items = null;
        if (value != null && !value.trim().isEmpty()) {
            JSONObject json = JSON.parseObject(value);
            items = json.getJSONArray(condition ? "conditionList" : "resultList");
        }
        if (items == null || items.isEmpty()) {
            info.addMsg(condition ? ResManager.loadKDString("请设置条件。", "RuleValidateInfo_0", "hrmp-hbp-ext")
                    : ResManager.loadKDString("请设置结果。", "RuleValidateInfo_1", "hrmp-hbp-ext"));
            return info;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (isBlank(item.getString("param")) || isBlank(item.getString("operators")) || isBlank(item.getString("value"))) {
                info.addMsg(ResManager.loadKDString("第{0}行的参数、运算符和值都需填写。", "RuleValidateInfo_2", "hrmp-hbp-ext",
                        i + 1));
            }
        }
        return info;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
