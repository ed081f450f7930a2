package kd.swc.hpdi.business.verify;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The synchronous event bus of the summary verify bill: every subscriber gets each posted event before post returns.
 * Its subscriber is the module's own conversion of rule-engine results.
 */
public class SumVerifyBillEventBus {
    private static final SumVerifyBillEventBus INSTANCE = new SumVerifyBillEventBus();

    private final List<Consumer<Object>> subscribers = Collections.singletonList(new RuleEngineConvertSubscriber());

    private SumVerifyBillEventBus() {
    }

    public static SumVerifyBillEventBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        for (Consumer<Object> subscriber : subscribers) {
            subscriber.accept(event);
        }
    }
}
