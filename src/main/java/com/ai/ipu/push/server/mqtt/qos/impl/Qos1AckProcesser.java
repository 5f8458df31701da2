/*
 * Handles the server side of MQTT QoS 1 acknowledgements. When a client's PUBACK arrives, the
 * pending entry for that message is deleted from a Redis hash named after the client id, and
 * sending a publish needs no extra tracking here.
 */
package com.ai.ipu.push.server.mqtt.qos.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.push.server.mqtt.qos.IQosProcesser;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class Qos1AckProcesser implements IQosProcesser {

	/** The constant log variable */
	protected static final transient ILogger log = IpuLoggerFactory.createLogger(Qos1AckProcesser.class);
	
	@Override
	public void responseAck(Channel channel, MqttPubAckMessage publishAckMessage) throws Exception {
		log.info("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + publishAckMessage.variableHeader().messageId());
		
        // The hash key is the client id stored on the channel plus "_qos1". Each field is a
        // message id as decimal text, so message 42 of client "abc" is field "42" in hash
        // "abc_qos1".
        String key = NettyAttrUtil.takeClientId(channel) + "_qos1";
        //将消息从未回应的消息列表中移除,,出现异常只能记录
        try {
        	IRedisCache cache = (IRedisCache) CacheFactory.getCache(CacheFactory.CacheType.redis, "ssn");
        	int messageId = publishAckMessage.variableHeader().messageId();
			// Any exception while getting the cache or deleting the field is caught and only
			// logged. The entry then stays pending and the method still returns normally.
			boolean result = cache.delMapElement(key, new String[]{String.valueOf(messageId)});
			log.debug("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + publishAckMessage.variableHeader().messageId() + "从redis中删除状态:" + result);
        }catch (Exception e) {
        	log.error("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + publishAckMessage.variableHeader().messageId() + "处理时出错");
		}
	}

	@Override
	public void monitorAck(Channel channel, MqttPublishMessage publish) throws Exception {
		//不需要监听，收到应答消息时处理。
	}

}
