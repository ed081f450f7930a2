// Stand-in for the neighbouring module kd.swc.hsbp: the progress of an import and its error log: the errors of
// each data row (zero-based data row number -> messages).
package kd.swc.hsbp.formplugin.imports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class ProgressHandler implements Serializable {
    private final Map<Integer, List<String>> logCache = new ConcurrentSkipListMap<>();

    /** A handler for an import of total rows run by the task. */
    public ProgressHandler(int total, String taskId) {
    }

    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    public void putRowError(Integer row, String message) {
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }
}
