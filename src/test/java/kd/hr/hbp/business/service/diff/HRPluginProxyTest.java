package kd.hr.hbp.business.service.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HRPluginProxyTest {
    private final List<String> calls = new ArrayList<>();

    @AfterEach
    void tearDown() {
        HRPlugInProxyFactory.clear();
    }

    @SuppressWarnings("unchecked")
    private List<Object> call() {
        Consumer<String> defaultImpl = s -> calls.add("default " + s);
        HRPluginProxy<Consumer<String>> proxy = HRPlugInProxyFactory.create(defaultImpl, (Class<Consumer<String>>) (Class<?>) Consumer.class, "point", null);
        return proxy.callReplaceIfPresent(p -> {
            p.accept("x");
            return null;
        });
    }

    @Test
    void theDefaultRunsOnlyWhenNoExtensionIsRegistered() {
        assertEquals(Collections.singletonList(null), call());
        assertEquals(Collections.singletonList("default x"), calls);

        calls.clear();
        Consumer<String> ext = s -> calls.add("ext " + s);
        HRPlugInProxyFactory.register(Consumer.class, ext);
        call();
        assertEquals(Collections.singletonList("ext x"), calls);
    }
}
