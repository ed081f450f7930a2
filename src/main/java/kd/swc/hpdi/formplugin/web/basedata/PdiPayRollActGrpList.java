/*
 * Adjusts the list view. It restricts the choices of the message subscriber filter, hides two
 * toolbar items after binding, and limits the list to records with status "C".
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Description:薪酬项目动作处理组列表插件
 */
public class PdiPayRollActGrpList extends AbstractListPlugin {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Only the msgsubscriber.name filter field gets the extra condition; other fields keep
        // their filters unchanged.
        switch (fieldName) {
            case "msgsubscriber.name":
                List<QFilter> bizAppFilters = args.getQfilters();
                bizAppFilters.add(this.getMsgSubscriberFilter());
                break;
            default:
                break;
        }
    }

    private QFilter getMsgSubscriberFilter() {
        // Both conditions must hold: the fixed consumercloud id and a substatus of "1".
        QFilter qFilter = new QFilter("consumercloud.id", "=", "/U+QDTL900//");
        qFilter.and(new QFilter("substatus", "=", "1"));
        return qFilter;
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        this.getView().setVisible(Boolean.FALSE, new String[]{"tbl_deletehis", "tbl_auditconfirmchange"});
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        evt.addCustomQFilter(new QFilter("status", "=", "C"));
    }

}
