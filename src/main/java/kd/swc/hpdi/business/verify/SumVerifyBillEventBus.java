package kd.swc.hpdi.business.verify;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The synchronous event bus of the summary verify bill: every registered subscriber gets each posted event before
 * post returns. The module's own conversion of rule-engine results is registered first.
 */
public class SumVerifyBillEventBus {
    private static final SumVerifyBillEventBus INSTANCE = new SumVerifyBillEventBus();

    private final List<Consumer<Object>> subscribers = new CopyOnWriteArrayList<>();

    private SumVerifyBillEventBus() {
        subscribers.add(new RuleEngineConvertSubscriber());
    }

    public static SumVerifyBillEventBus getInstance() {
        return INSTANCE;
    }

    public void register(Consumer<Object> subscriber) {
        subscribers.add(subscriber);
    }

    public void post(Object event) {
        for (Consumer<Object> subscriber : subscribers) {
            subscriber.accept(event);
        }
    }
}
