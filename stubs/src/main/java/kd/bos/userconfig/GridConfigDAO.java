// Stand-in for the host platform: the users' saved grid configurations, in memory for the session.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigDAO {
    private static final Map<String, List<GridConfigurationRow>> CONFIGS = new ConcurrentHashMap<>();

    public List<GridConfigurationRow> getGridConfig(String formId, String entryKey) {
        return new ArrayList<>(CONFIGS.getOrDefault(formId + "." + entryKey, new ArrayList<>()));
    }

    public void saveGridConfig(String formId, String entryKey, List<GridConfigurationRow> rows) {
        CONFIGS.put(formId + "." + entryKey, new ArrayList<>(rows));
    }
}
