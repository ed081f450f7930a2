package kd.swc.hpdi.business.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Helper of the payroll action base data (薪酬项目动作) forms.
 */
public class OpBasedataHelper {

    private OpBasedataHelper() {
    }

    /**
     * Ticks the preset flag of each entry row whose base data (basedataFieldKey) is system preset
     * (issyspreset), so that those rows can be shown read-only.
     */
    public static void initEntryIsSysPreset(IFormView view, String basedataFieldKey, String presetFlagFieldKey) {
        IDataModel model = view.getModel();
        String entryKey = null;
        for (Map.Entry<String, EntityType> entity : model.getDataEntityType().getAllEntities().entrySet()) {
            if (!entity.getKey().equals(model.getDataEntityType().getName())
                    && entity.getValue().getProperty(basedataFieldKey) != null) {
                entryKey = entity.getKey();
                break;
            }
        }
        if (entryKey == null) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject basedata = rows.get(i).getDynamicObject(basedataFieldKey);
            if (basedata != null && basedata.getBoolean("issyspreset")) {
                model.setValue(presetFlagFieldKey, "1", i);
            }
        }
    }
}
