package com.ai.ipu.push.server.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the config classes: making one loads its config into configsMap under the class's simple
 * name.
 */
public abstract class AbstractConfig
{
    /**
     * Keyed by simple name, so two config classes with the same simple name share one entry.
     */
    protected static final Map<String, Map<String, ?>> configsMap = new HashMap<String, Map<String, ?>>();

    protected AbstractConfig() throws Exception
    {
        // loadConfig runs before the subclass constructor body, so it must not rely on subclass
        // instance fields.
        configsMap.put(getClass().getSimpleName(), loadConfig());
    }

    /**
     * 加载配置：名称 -> 该条配置的属性map
     */
    protected abstract Map<String, ?> loadConfig() throws Exception;

    /**
     * One attribute of the named entry, null when either is absent.
     */
    public String getAttrValue(String name, String attr)
    {
        Map<String, ?> config = configsMap.get(getClass().getSimpleName());
        Object attrs = config == null ? null : config.get(name);
        return attrs instanceof Map ? (String) ((Map<?, ?>) attrs).get(attr) : null;
    }
}
