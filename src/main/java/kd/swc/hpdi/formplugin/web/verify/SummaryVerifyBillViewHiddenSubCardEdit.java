/*
 * After data binding, hides the pay-setting card and its label every time. It hides the hcdm card
 * only when flowtype is "2", the action type is one of four listed ids, and the verify apps number
 * more than one and include hcdm.
 */
package kd.swc.hpdi.formplugin.web.verify;

import com.google.common.collect.ImmutableSet;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

public class SummaryVerifyBillViewHiddenSubCardEdit extends SWCCoreBaseBillEdit {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 发薪方式卡片不显示
        getView().setVisible(Boolean.FALSE, "container-hsas_paysetting", "flex_label_hsas_paysetting");
        // 流程类型为2、事由类型匹配且核定应用多于一个并包含hcdm时，隐藏hcdm卡片
        setHcdmFlexInvisible();
    }

    private void setHcdmFlexInvisible() {
        DynamicObject bill = (DynamicObject) getModel().getDataEntity();
        // A bill with no data entity leaves the hcdm card visible.
        if (null == bill) {
            return;
        }
        Long actionType = bill.getLong("action.actiontype.id");
        // Collecting into a set merges duplicates. Example: apps hcdm, hcdm gives size 1, so the
        // card stays visible; hcdm plus one other app gives size 2.
        Set<String> appSet = bill.getDynamicObjectCollection("verifyapp").stream()
                .map(dy -> dy.getString("fbasedataid.number"))
                .collect(Collectors.toSet());
        String flowType = bill.getString("flowtype");
        ImmutableSet<Long> actionTypeSet = ImmutableSet.of(101130L, 101140L, 101050L, 101060L);
        if ("2".equals(flowType) && actionTypeSet.contains(actionType) && appSet.size() > 1 && appSet.contains("hcdm")) {
            getView().setVisible(Boolean.FALSE, "container-hcdm");
        }
    }
}
