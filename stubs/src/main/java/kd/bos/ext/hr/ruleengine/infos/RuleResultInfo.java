// Stand-in for the neighbouring module kd.bos.ext.hr: a rule result: its items (JSON {"resultList": [...]}).
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RuleResultInfo implements Serializable {
    private List<ResultInfo> resultList = new ArrayList<>();

    public List<ResultInfo> getResultList() {
        return resultList;
    }

    public void setResultList(List<ResultInfo> resultList) {
        this.resultList = resultList;
    }
}
