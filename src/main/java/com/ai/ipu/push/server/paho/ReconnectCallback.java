/*
 * A Paho client callback that rebuilds the connection when it drops. It closes the client,
 * connects again and then resubscribes. Arriving messages and delivery completions are only
 * logged.
 */
package com.ai.ipu.push.server.paho;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ReconnectCallback implements MqttCallback {
    /** The constant log variable */
    protected static final ILogger log = IpuLoggerFactory.createLogger(ReconnectCallback.class);

    private PahoMqttClient mqttClient;

    public ReconnectCallback(PahoMqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }


    /**
     * 驱动消息重连
     *
     * @param cause Throwable
     */
    @Override
    public void connectionLost(Throwable cause) {
        log.debug("服务端主动断开连接，触发重连逻辑");
        log.debug("连接重连信息:" + cause.getMessage());
        try {
            // The order matters: the old connection is closed first, and subscribe comes after
            // connect because a subscription needs a live connection.
            this.mqttClient.close();
            this.mqttClient.connect();
            this.mqttClient.subscribe();
        } catch (Exception e) {
            // Only one attempt is made per lost connection. If any step throws, the error is
            // logged and nothing here schedules another try.
            log.error("连接重连异常:" + e.getMessage());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        log.debug("接收消息主题:" + topic);
        log.debug("接收消息质量:" + message.getQos());
        // The payload bytes are decoded with the platform default charset.
        log.debug("接收消息内容:" + new String(message.getPayload()));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        log.debug("交付完成：" + token.isComplete());
    }
}
