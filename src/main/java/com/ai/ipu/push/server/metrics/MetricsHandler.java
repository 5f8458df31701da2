/*
 * Counts MQTT traffic at three levels as messages pass the pipeline: per channel through
 * ChannelMetrics, per client id through ClientMetrics and server-wide through ServerMetrics. Every
 * inbound and outbound message is counted, and PUBLISH messages also add to the biz counts and
 * payload byte totals. Channel activation and deactivation keep the live channel count and set up
 * and release per-channel state.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class MetricsHandler extends ChannelDuplexHandler {
    final transient ILogger log = IpuLoggerFactory.createLogger("performance");

    /**
     * Per-channel state is set up here and dropped in channelInactive; the live channel count
     * rises here and falls there, while the total count only rises.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ChannelMetrics.init(ctx.channel());
        ServerMetrics.incrementChannelCount();
        ServerMetrics.incrementChannelAllCount();

        super.channelActive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        Channel channel = ctx.channel();
        ChannelMetrics.incrementReadCount(channel);
        // Raw counts reach ClientMetrics only when the channel already carries a client id.
        String clientId = NettyAttrUtil.takeClientId(channel);
        if(clientId != null) {
            ClientMetrics.markReceived(clientId);
        }

        // Every inbound message must already be a decoded MqttMessage, so this handler belongs
        // after the MQTT decoder; any other type fails this cast.
        MqttMessage msg = (MqttMessage)message;
        MqttMessageType type = msg.fixedHeader().messageType();
        if (type.value() == MqttMessageType.PUBLISH.value()) {
            MqttPublishMessage publishMessage = (MqttPublishMessage)msg;
            ByteBuf bytebuf = publishMessage.payload();
            // Payload size is taken as the buffer's capacity, not its readable bytes.
            int readLength = bytebuf.capacity();

            ChannelMetrics.incrementBizReadCount(channel);
            ChannelMetrics.addBizReadBytes(channel, readLength);
            ClientMetrics.incrementReadCount(clientId);
            ClientMetrics.addBizReadBytes(clientId, readLength);
            ServerMetrics.incrementBizReadCount();
            ServerMetrics.addBizReadBytes(readLength);
        }

        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object message, ChannelPromise promise) throws Exception {
        Channel channel = ctx.channel();
        ChannelMetrics.incrementWriteCount(ctx.channel());
        String clientId = NettyAttrUtil.takeClientId(channel);
        if(clientId != null) {
            ClientMetrics.markSent(clientId);
        }

        // Outbound messages must still be MqttMessage objects here, so on the write side this
        // handler must run before the MQTT encoder turns them into bytes.
        MqttMessage msg = (MqttMessage)message;
        MqttMessageType type = msg.fixedHeader().messageType();
        if (type.value() == MqttMessageType.PUBLISH.value()) {
            MqttPublishMessage publishMessage = (MqttPublishMessage)msg;
            ByteBuf bytebuf = publishMessage.payload();
            int writeLength = bytebuf.capacity();

            ChannelMetrics.incrementBizWriteCount(channel);
            ChannelMetrics.addBizWriteBytes(channel, writeLength);
            ClientMetrics.incrementWriteCount(clientId);
            ClientMetrics.addBizWriteBytes(clientId, writeLength);
            ServerMetrics.incrementBizWriteCount();
            ServerMetrics.addBizWriteBytes(writeLength);
        }

        super.write(ctx, msg, promise);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        ServerMetrics.decrementChannelCount();

        Channel channel = ctx.channel();
        ChannelMetrics.release(channel);

        super.channelInactive(ctx);
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        super.close(ctx, promise);
    }

    /**
     * Errors are counted at server, client and channel level, then passed on so later handlers
     * still see them.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        ServerMetrics.incrementExceptionCount();
        String clientId = NettyAttrUtil.takeClientId(ctx.channel());
        if(clientId != null) {
            ClientMetrics.incrementExceptionCount(clientId);
        }
        ChannelMetrics.incrementExceptionCount(ctx.channel());

        super.exceptionCaught(ctx, cause);
    }
}
