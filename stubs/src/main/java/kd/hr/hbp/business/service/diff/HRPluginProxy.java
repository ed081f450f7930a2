// Stand-in for the neighbouring module kd.hr.hbp: calls an extension point; with no extension installed, the
// default implementation runs.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultImpl;

    HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    /** Calls the default implementation (no extension replaces it); returns its result. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        return results;
    }
}
