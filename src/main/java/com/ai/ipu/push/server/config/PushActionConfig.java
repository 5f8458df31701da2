/*
 * Maps each HTTP action name to its attribute map from push-action.xml, loaded on the first
 * getClass call: the inherited constructor calls loadConfig and stores the map under this class's
 * simple name, where getAttrValue later finds it.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads push-action.xml from the classpath once per process: the class of each HTTP action.
 */
public class PushActionConfig extends AbstractConfig
{
    private static final String PUSH_ACTION_FILE = "push-action.xml";

    private static PushActionConfig config = null;

    protected PushActionConfig() throws Exception
    {
    }

    @Override
    protected Map<String, ?> loadConfig() throws Exception
    {
        Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(PUSH_ACTION_FILE));
        Map<String, Object> actions = new HashMap<String, Object>();
        for (Map<String, String> attrs : dh.getAttributes("actions/action"))
        {
            // If two actions have the same name, the later one's attributes replace the earlier
            // one's.
            actions.put(attrs.get("name"), attrs);
        }
        return actions;
    }

    /**
     * action对应的类名，未配置时为null
     */
    public static String getClass(String action) throws Exception
    {
        if (config == null)
        {
            // The constructor body is empty, but the AbstractConfig constructor still runs and
            // loads the file.
            config = new PushActionConfig();
        }
        return config.getAttrValue(action, "class");
    }
}
