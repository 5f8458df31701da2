/*
 * Registers the given host and this server's MQTT and HTTP ports with the registry at registryUrl,
 * through a RetryRegisterServer that is handed the server.
 */
package com.ai.ipu.push.server.registe;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.registe.impl.RetryRegisterServer;

public class RegisterServerManager {

    /**
     * 向push-config.xml中registryUrl指向的注册中心注册本服务的两个端口
     */
    public static void register(INettyServer nettyServer, String host) throws Exception {
        IRegisterServer registerServer = new RetryRegisterServer(nettyServer);
        registerServer.register(PushConfig.getValue("registryUrl"), host, MqttServer.getMqttPort(), MqttServer.getHttpPort());
    }
}
