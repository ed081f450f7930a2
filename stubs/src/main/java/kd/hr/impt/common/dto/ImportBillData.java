// Stand-in for the neighbouring module kd.hr.impt: one imported bill as JSON ({mainEntityId: {field: value,
// entry: [rows]}}, base data as {"number": ...}), with the sheet row it starts on.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final String mainEntityId;
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(String mainEntityId, JSONObject data, int startIndex) {
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.startIndex = startIndex;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
