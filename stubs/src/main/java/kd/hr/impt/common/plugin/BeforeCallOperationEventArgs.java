// Stand-in for the neighbouring module kd.hr.impt: the converted bills the import is about to save.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeCallOperationEventArgs {
    private final DynamicObject[] dynamicObjects;

    public BeforeCallOperationEventArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
