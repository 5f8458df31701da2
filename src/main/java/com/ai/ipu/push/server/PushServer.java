/*
 * Entry point: the license named by licensePath and licenseSubject in the push config is verified
 * first, and only then are the servers started, so a failed check ends main before any port is
 * opened.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.http.HttpServer;
import com.ai.ipu.push.server.license.LicenseVerifier;
import com.ai.ipu.push.server.metrics.MetricsManager;
import com.ai.ipu.push.server.mqtt.MqttServer;

import java.util.Date;

/**
 * 推送服务启动类：先校验证书，再启动http服务和mqtt服务
 */
public class PushServer {

    public static void main(String[] args) throws Exception {
        new LicenseVerifier(PushConfig.getValue("licensePath"), PushConfig.getValue("licenseSubject")).verifyLicense();
        start();
    }

    /**
     * Starts the servers; the MQTT server blocks this thread while it runs.
     */
    static void start() throws Exception {
        MetricsManager.recordStartDate(new Date());
        // The HTTP server goes first because its start returns after binding; placed after the
        // MQTT server, which holds this thread, it would never start.
        new HttpServer(MqttServer.getHttpPort()).start();
        // isSsl falls back to "false", and only the text "true", in any letter case, turns SSL on.
        new MqttServer(MqttServer.getMqttPort(), Boolean.parseBoolean(PushConfig.getValue("isSsl", "false"))).start();
    }
}
