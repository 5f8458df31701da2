package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.handler.BaseDuplexHandler;

/**
 * The ports and the caller's own handler, from push-config.xml.
 */
public class DefineServerManager {

    public static int takeServerPort() {
        // A missing or unreadable value reaches parseInt as null and throws NumberFormatException.
        return Integer.parseInt(takeValue("mqttPort"));
    }

    public static int takeHttpPort() {
        return Integer.parseInt(takeValue("httpPort"));
    }

    /**
     * A new instance of the BaseDuplexHandler named by defineHandler, null when none is.
     */
    public static BaseDuplexHandler takeDefineHandler() throws Exception {
        String className = takeValue("defineHandler");
        // A new handler instance on every call.
        return className == null ? null : (BaseDuplexHandler) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * On a read error it logs and returns null, the same value a caller sees for a missing key.
     */
    private static String takeValue(String name) {
        try {
            return PushConfig.getValue(name);
        } catch (Exception e) {
            IpuUtility.error("push-config.xml配置[" + name + "]读取异常:" + e.getMessage());
            return null;
        }
    }
}
