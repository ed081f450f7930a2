// Stand-in for the neighbouring module kd.swc.hsbp: asks the import services for the rows to write into a template.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforeWriteTemplateEvent extends EventObject {
    private DynamicObjectCollection dynamicObjectCollection;

    public BeforeWriteTemplateEvent(Object source) {
        super(source);
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        return dynamicObjectCollection;
    }

    public void setDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        this.dynamicObjectCollection = dynamicObjectCollection;
    }
}
