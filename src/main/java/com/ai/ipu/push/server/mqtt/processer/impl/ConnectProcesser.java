/*
 * Handles CONNECT. It stores a PushSession under the client id and sets the channel's disconnect
 * flag. In cluster mode it also records this host's address and HTTP port as the client's route.
 * It then answers CONNECTION_ACCEPTED.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.registry.MqttConnectionRegistry;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.session.PushSession;
import com.ai.ipu.push.server.session.SessionManager;
import com.ai.ipu.push.server.util.IpUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;

/**
 * CONNECT: the client's session replaces any earlier one of the same id; in cluster mode its route
 * points at this server.
 */
public class ConnectProcesser implements IMqttProcesser {

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
        String clientId = ((MqttConnectMessage) msg).payload().clientIdentifier();
        // A session already stored for this id is replaced. When the old channel closes later,
        // removeChannel sees that the stored session now holds a different channel and leaves it
        // in place.
        SessionManager.getInstance().addSession(clientId, new PushSession(ctx));
        // The flag is keyed by channel id, and MqttConnectionRegistry.removeChannel clears it when
        // the channel goes away.
        MqttConnectionRegistry.setDisconnectFlag(ctx.channel().id(), true);
        if (PushConfig.isCluster()) {
            // The route carries the HTTP port, not the MQTT port, because RouteEntity describes
            // where this client's pushes are sent.
            ServerRouteManager.registerRouteServer(clientId, new RouteEntity(IpUtil.getHostAddress(), MqttServer.getHttpPort()));
        }
        return MqttMessageBuilders.connAck().returnCode(MqttConnectReturnCode.CONNECTION_ACCEPTED).build();
    }
}
