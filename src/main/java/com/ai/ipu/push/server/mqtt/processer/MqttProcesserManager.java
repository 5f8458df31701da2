/*
 * Routes each MQTT message type to its processer through an EnumMap filled once in the static
 * block. It also supplies optional caller processers, whose class names come from push-config.xml
 * and whose instances are cached by class name. Types left out of the map, such as PUBREC, PUBREL
 * and PUBCOMP, get null from getProcesser.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.processer.impl.ConnectProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.PublishProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.SubscribeProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.UnsubscribeProcesser;
import com.ai.ipu.push.server.mqtt.qos.impl.Qos1AckProcesser;

import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The processer of each message type, and the callers' own processers named in push-config.xml.
 */
public class MqttProcesserManager {

    private static final String DEFINE_PROCESSER = "defineProcesser_";

    /**
     * The map is written only in the static block and is only read after that.
     */
    private static final Map<MqttMessageType, IMqttProcesser> processers = new EnumMap<MqttMessageType, IMqttProcesser>(MqttMessageType.class);

    private static final Map<String, IMqttDefineProcesser> defineProcessers = new ConcurrentHashMap<String, IMqttDefineProcesser>();

    static {
        // One Qos1AckProcesser handles the PUBACKs of every channel.
        final Qos1AckProcesser qos1AckProcesser = new Qos1AckProcesser();
        processers.put(MqttMessageType.CONNECT, new ConnectProcesser());
        processers.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
        processers.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
        processers.put(MqttMessageType.PUBLISH, new PublishProcesser());
        processers.put(MqttMessageType.PUBACK, (ctx, msg) -> {
            qos1AckProcesser.responseAck(ctx.channel(), (MqttPubAckMessage) msg);
            // Returning null means no reply is sent for a PUBACK.
            return null;
        });
        // PINGRESP is Netty's shared constant message, so no new message is built for each ping.
        processers.put(MqttMessageType.PINGREQ, (ctx, msg) -> MqttMessage.PINGRESP);
        // 返回DISCONNECT，由MqttChannelHandler发送后关闭连接
        processers.put(MqttMessageType.DISCONNECT, (ctx, msg) -> MqttMessage.DISCONNECT);
    }

    public static IMqttProcesser getProcesser(MqttMessageType type) {
        return processers.get(type);
    }

    /**
     * The processer named by defineProcesser_TYPE in push-config.xml, made once; null when none is.
     */
    public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type) throws Exception {
        // For example, a PUBLISH message looks up the key defineProcesser_PUBLISH.
        String className = PushConfig.getValue(DEFINE_PROCESSER + type.name());
        if (className == null) {
            return null;
        }
        IMqttDefineProcesser defineProcesser = defineProcessers.get(className);
        if (defineProcesser == null) {
            // The named class needs an accessible no-argument constructor and must implement
            // IMqttDefineProcesser; otherwise reflection or the cast throws, and the exception
            // goes to the caller.
            defineProcesser = (IMqttDefineProcesser) Class.forName(className).getDeclaredConstructor().newInstance();
            defineProcessers.put(className, defineProcesser);
        }
        return defineProcesser;
    }
}
