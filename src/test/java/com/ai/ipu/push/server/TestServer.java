package com.ai.ipu.push.server;

import static org.junit.Assert.fail;

import com.ai.ipu.push.server.mqtt.MqttServer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Starts the servers as PushServer does after the licence check, once per test JVM (each test
 * class runs in its own).
 */
public class TestServer {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            Thread server = new Thread(() -> {
                try {
                    PushServer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "push-server");
            server.setDaemon(true);
            server.start();
            await("the MQTT port is bound", () -> {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", MqttServer.getMqttPort()), 200);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            started = true;
        }
    }

    public static MqttClient connect(String clientId) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + MqttServer.getMqttPort(), clientId, new MemoryPersistence());
        client.connect();
        return client;
    }

    /** Waits up to 10 s for the condition. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting until " + what);
    }
}
