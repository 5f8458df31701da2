package com.ai.ipu.push.server.mqtt.qos;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * Acknowledgement of the messages sent at a QoS level.
 */
public interface IQosProcesser {
	/**
	 * Called with each PUBACK a client sends.
	 */
	void responseAck(Channel channel, MqttPubAckMessage publishAckMessage) throws Exception;

	void monitorAck(Channel channel, MqttPublishMessage publish) throws Exception;
}
