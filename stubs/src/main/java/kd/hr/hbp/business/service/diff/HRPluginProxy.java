// Stand-in for the neighbouring module kd.hr.hbp: calls an extension point; the registered extensions replace the
// default implementation, which runs only when none is registered.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultImpl;
    private final List<T> extensions;

    HRPluginProxy(T defaultImpl, List<T> extensions) {
        this.defaultImpl = defaultImpl;
        this.extensions = extensions;
    }

    /** Calls every registered extension, or the default implementation when there is none; returns their results. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (extensions.isEmpty()) {
            if (defaultImpl != null) {
                results.add(call.apply(defaultImpl));
            }
            return results;
        }
        for (T ext : extensions) {
            results.add(call.apply(ext));
        }
        return results;
    }
}
