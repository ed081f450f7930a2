/*
 * Form plugin that keeps the tab control "tabap" in step with the radio field "radiogroupfield".
 * When the radio value changes to "1", "2", "3" or "4", the tab page with the same suffix
 * (tabpageap_1 to tabpageap_4) is activated. The other overrides only pass their events on to the
 * base class.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CdmRuleGuidEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property =e.getProperty();
        String name = property.getName();
        if("radiogroupfield".equalsIgnoreCase(name)){
           Tab tab= this.getControl("tabap");
            // 根据单选值切换到对应页签
            String changedValue = (String)e.getChangeSet()[0].getNewValue();
         // Any value other than "1" to "4" matches no case, so the active tab stays as it was.
         switch (changedValue){
             case "1":
                 tab.activeTab("tabpageap_1");
                 break;
             case "2":
                 tab.activeTab("tabpageap_2");
                 break;
             case "3":
                 tab.activeTab("tabpageap_3");
                 break;
             case "4":
                 tab.activeTab("tabpageap_4");
                 break;
         }
        }


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
