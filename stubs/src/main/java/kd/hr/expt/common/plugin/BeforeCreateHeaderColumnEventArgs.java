// Stand-in for the neighbouring module kd.hr.expt: the event raised before the header row is written; a plug-in may add, move or drop columns (key = field path, value = caption).
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeCreateHeaderColumnEventArgs {
    private final List<KeyValue> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }
}
