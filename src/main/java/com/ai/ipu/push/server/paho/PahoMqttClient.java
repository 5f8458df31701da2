package com.ai.ipu.push.server.paho;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Arrays;

/**
 * A Paho client of a broker for one client id and its topics. Each connect makes a new MqttClient,
 * so a closed client can connect again.
 */
public class PahoMqttClient {

    private final String serverURI;
    private final String clientId;
    private final String[] topics;
    private MqttCallback callback;
    private MqttClient client;

    public PahoMqttClient(String serverURI, String clientId, String[] topics) {
        this.serverURI = serverURI;
        this.clientId = clientId;
        this.topics = topics;
    }

    /**
     * ReceiveCallback or ReconnectCallback, set before connect.
     */
    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public void connect() throws MqttException {
        // MemoryPersistence keeps in-flight state in memory only, so it is lost with the process.
        client = new MqttClient(serverURI, clientId, new MemoryPersistence());
        // callback is read here, so a setCallback after connect does not reach this client.
        client.setCallback(callback);
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions across connects, so subscribe has
        // to follow each connect.
        options.setCleanSession(true);
        client.connect(options);
    }

    /**
     * Subscribes to the topics at QoS 1.
     */
    public void subscribe() throws MqttException {
        int[] qos = new int[topics.length];
        Arrays.fill(qos, 1);
        client.subscribe(topics, qos);
    }

    public void close() throws MqttException {
        // disconnect is called only while connected; close runs in both cases to free the client.
        if (client.isConnected()) {
            client.disconnect();
        }
        client.close();
    }
}
