/*
 * Holds one MqttServerManager, made when the class loads, and returns that same instance to every
 * caller.
 */
package com.ai.ipu.push.server.mqtt.manager;

import com.ai.ipu.push.server.mqtt.manager.impl.MqttServerManager;

public class MqttServerManagerFactory
{
    private static final IMqttServerManager mqttServerManager = new MqttServerManager();

    public static IMqttServerManager getMqttServerManager()
    {
        return mqttServerManager;
    }
}
