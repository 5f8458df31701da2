/*
 * A Paho client callback that mostly just logs. When the connection is lost it closes its
 * PahoMqttClient and does not connect again. Arriving messages have their topic, QoS and payload
 * logged, and delivery completion logs the token's state and message.
 */
package com.ai.ipu.push.server.paho;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ReceiveCallback implements MqttCallback {
    /** The constant log variable */
    protected static final ILogger log = IpuLoggerFactory.createLogger(ReceiveCallback.class);

    /**
     * The client this callback belongs to; it is kept only so connectionLost can close it.
     */
    private PahoMqttClient mqttClient;

    public ReceiveCallback(PahoMqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }


    /**
     * 连接断开时关闭客户端连接
     *
     * @param cause Throwable
     */
    @Override
    public void connectionLost(Throwable cause) {
        log.debug("服务端主动断开连接，关闭客户端连接");
        try {
            // An error from close is caught and logged, so it does not propagate out of the
            // callback.
            this.mqttClient.close();
        } catch (Exception e) {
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
        try {
            // Reading the token's message can throw MqttException. That is why this block is
            // wrapped, and the error is only logged.
            MqttMessage mqttMessage = token.getMessage();
            log.debug("交付完成:" + token.isComplete());
            log.debug("反馈消息:" + mqttMessage);
        } catch (MqttException e) {
            log.error("ReceiveCallback 订阅消息异常：" + e.getMessage());
        }
    }
}
