// Stand-in for the host platform: the default configuration of a grid: one row per field of its entry.
package kd.bos.form.gridconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.IFormView;

public final class GridConfigRenderUtils {
    private GridConfigRenderUtils() {
    }

    public static List<GridConfigurationRow> getFieldApInfo(IFormView view, String entityId, String entryKey) {
        List<GridConfigurationRow> rows = new ArrayList<>();
        EntityType entry = view.getModel().getDataEntityType().getAllEntities().get(entryKey);
        if (entry != null) {
            for (IDataEntityProperty p : entry.getProperties()) {
                rows.add(new GridConfigurationRow(p.getName()));
            }
        }
        return rows;
    }
}
