package com.ai.ipu.push.server.mqtt.registry;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.session.PushSession;
import com.ai.ipu.push.server.session.SessionManager;
import com.ai.ipu.push.server.session.SessionStore;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connected channels' disconnect flags and the topic subscriptions, topic -> channel -> QoS.
 */
public class MqttConnectionRegistry {

    /**
     * No flag stored reads as false in hasDisconnectFlag.
     */
    private static final Map<ChannelId, Boolean> disconnectFlags = new ConcurrentHashMap<ChannelId, Boolean>();

    /**
     * The inner maps are concurrent too, so a publish can iterate a topic's subscribers while
     * others subscribe or leave.
     */
    private static final Map<String, Map<Channel, MqttQoS>> subscriptions = new ConcurrentHashMap<String, Map<Channel, MqttQoS>>();

    public static void setDisconnectFlag(ChannelId channelId, boolean flag) {
        disconnectFlags.put(channelId, flag);
    }

    public static boolean hasDisconnectFlag(ChannelId channelId) {
        return Boolean.TRUE.equals(disconnectFlags.get(channelId));
    }

    /**
     * QoS 2 is granted as 1.
     */
    public static MqttQoS subscribe(Channel channel, String topic, MqttQoS qos) {
        // E.g. a request for 2 is granted 1, while 0 and 1 are kept as asked.
        MqttQoS granted = qos.value() > MqttQoS.AT_LEAST_ONCE.value() ? MqttQoS.AT_LEAST_ONCE : qos;
        // Subscribing again with the same channel overwrites its QoS.
        subscriptions.computeIfAbsent(topic, t -> new ConcurrentHashMap<Channel, MqttQoS>()).put(channel, granted);
        return granted;
    }

    public static void unsubscribe(Channel channel, String topic) {
        Map<Channel, MqttQoS> subscribers = subscriptions.get(topic);
        if (subscribers != null) {
            subscribers.remove(channel);
        }
    }

    /**
     * The channels subscribed to exactly this topic, with their QoS.
     */
    public static Map<Channel, MqttQoS> getSubscribers(String topic) {
        Map<Channel, MqttQoS> subscribers = subscriptions.get(topic);
        // Returns the live map, not a copy, so changes made during iteration may show.
        return subscribers == null ? Collections.<Channel, MqttQoS>emptyMap() : subscribers;
    }

    /**
     * Drops the channel's flag and subscriptions; its client's session and, in cluster mode, route
     * only while the session is still this channel's, so a client connected again keeps its new one.
     */
    public static void removeChannel(Channel channel) throws Exception {
        disconnectFlags.remove(channel.id());
        // Scans every topic, so the cost grows with the number of topics.
        for (Map<Channel, MqttQoS> subscribers : subscriptions.values()) {
            subscribers.remove(channel);
        }
        String clientId = NettyAttrUtil.takeClientId(channel);
        SessionStore sessionStore = SessionManager.getInstance();
        // With no client id, only the flag and the subscriptions are removed.
        PushSession session = clientId == null ? null : sessionStore.getSession(clientId);
        if (session != null && session.getChannel() == channel) {
            sessionStore.removeSession(clientId);
            if (PushConfig.isCluster()) {
                ServerRouteManager.unregisterRouteServer(clientId);
            }
        }
    }
}
