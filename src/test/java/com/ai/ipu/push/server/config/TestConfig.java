package com.ai.ipu.push.server.config;

import java.util.Collections;
import java.util.Map;

/**
 * Sets one value of the loaded push-config.xml for the rest of the test JVM; null removes it.
 */
public class TestConfig {
    @SuppressWarnings("unchecked")
    public static void set(String name, String value) throws Exception {
        PushConfig.getValue(name);
        Map<String, Object> configs = (Map<String, Object>) AbstractConfig.configsMap.get(PushConfig.class.getSimpleName());
        if (value == null) {
            configs.remove(name);
        } else {
            configs.put(name, Collections.singletonMap("value", value));
        }
    }
}
