/*
 * Dispatches each decoded MQTT message by its type. An optional custom processor first gets a
 * pre-check (doStart). The standard processor then produces an optional reply, the custom
 * processor may stop that reply (doProcesser), the reply is written, and the custom processor is
 * called at the end (doEnd). On disconnect, a flag in MqttConnectionRegistry decides which of two
 * paths does the cleanup. Exceptions are logged and close the channel, with a PINGRESP attempt
 * first when the cause is a read timeout.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.disconnect.IDisconnect;
import com.ai.ipu.push.server.disconnect.DisconnectManager;
import com.ai.ipu.push.server.mqtt.registry.MqttConnectionRegistry;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

/**
 * 处理器
 */
@ChannelHandler.Sharable
public class MqttChannelHandler extends ChannelInboundHandlerAdapter {
    // 定义记录日志句柄
    final static transient ILogger log = IpuLoggerFactory.createLogger(MqttChannelHandler.class.getName());

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);

        LogUtil.debug(log, "连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:" + ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LogUtil.debug(log, ctx.channel(), PushConstant.LogCode.disconnCode, "连接断开");
        LogUtil.debug(log, "channel status;active:" + ctx.channel().isActive() + ";registered:" + ctx.channel().isRegistered() + ";open:" + ctx.channel().isOpen() + ";writable:" + ctx.channel().isWritable());

        super.channelInactive(ctx);

        LogUtil.logDisconnect(log, ctx.channel());

        // If another path has already flagged this channel, it is removed from the registry and
        // logged through IDisconnect. Otherwise this method only sets the flag, so that the other
        // path finds it and does the cleanup.
        if (MqttConnectionRegistry.hasDisconnectFlag(ctx.channel().id())) {
            MqttConnectionRegistry.removeChannel(ctx.channel());
            IDisconnect disconnect = DisconnectManager.getDisconnect();
            disconnect.sendLog(ctx.channel());

        }
        else {
            // 未标记的连接在此打上标记
            MqttConnectionRegistry.setDisconnectFlag(ctx.channel().id(), true);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        // The cast relies on the decoder sitting earlier in the pipeline. A null message, or one
        // without a fixed header, is dropped with only a debug log.
        MqttMessage msg = (MqttMessage) message;
        if (msg == null || msg.fixedHeader() == null) {
            log.debug("receive " + (msg == null ? "msg is null" : "msg.fixedHeader is null"));
            return;
        }

        // The custom and standard processors are both looked up by the message type, and either
        // one may be missing.
        IMqttDefineProcesser defineProcesser = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());
        if (defineProcesser != null) {
            // If doStart returns false, all further handling stops, including the standard
            // processor and the reply.
            boolean isContinue = defineProcesser.doStart(ctx, msg);
            if (!isContinue) {
                log.debug("return by" + msg.fixedHeader().messageType() + "::doStart");
                return;
            }
        }

        /////////////////////////////////////////////////////////////////////
        // 处理消息
        /////////////////////////////////////////////////////////////////////
        IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
        if (processer == null) {
            log.debug("return by " + msg.fixedHeader().messageType() + "::unknown messageType");
            return;
        }

        // ackMessage is null when the message needs no reply, and the custom processor still
        // receives it as null.
        MqttMessage ackMessage = processer.process(ctx, msg);
        if (PushConfig.getEnableLog()) {
            log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" + ctx.channel());
        }

        /////////////////////////////////////////////////////////////////////
        if (defineProcesser != null) {
            log.debug("enter doProcesser");
            // If doProcesser returns false, the method returns here, which skips the reply, doEnd
            // and the publish release below.
            boolean isContinue = defineProcesser.doProcesser(ctx, msg, ackMessage);
            if (!isContinue) {
                log.debug("return by " + msg.fixedHeader().messageType() + "::defineProcesser return");
                return;
            }
        }

        /////////////////////////////////////////////////////////////////////
        // 应答
        /////////////////////////////////////////////////////////////////////
        if (ackMessage != null && ctx.channel().isOpen()) {
            // A DISCONNECT reply closes the channel once it is flushed, while any other reply
            // closes the channel only if the write fails. In both cases a channel that cannot take
            // writes is closed at once.
            if (ackMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT) {
                if (ctx.channel().isWritable()) {
                    log.debug("disconnect by :" + ackMessage);
                    ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
                }
                else {
                    log.debug("channel isn't writable.closed. [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
                    ctx.close();
                }

            }
            else {
                if (ctx.channel().isWritable()) {
                    log.debug("send ackMessage by :" + ackMessage);
                    ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                }
                else {
                    log.debug("channel isn't writable.closed [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
                    ctx.close();
                }
            }
        }

        // doEnd runs whether or not a reply was written.
        if (defineProcesser != null) {
            log.debug("enter doEnd by " + msg.fixedHeader().messageType());
            defineProcesser.doEnd(ctx, msg, ackMessage);
        }

        // release消息的引用
        if (msg instanceof MqttPublishMessage) {
            releaseMessage((MqttPublishMessage) msg);
        }
    }

    ////////////////////////////////////////////////////////
    // release 消息的引用
    ////////////////////////////////////////////////////////
    private void releaseMessage(MqttPublishMessage msg) {
        // release() returns true only when the count reaches zero, so the loop drops every
        // remaining reference. For example, a count of 2 takes two calls.
        boolean bo = false;
        while (!bo) {
            bo = msg.release();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            // This matches only a ReadTimeoutException wrapped as the cause, not one passed in
            // directly. Any error from building or writing the PINGRESP is caught, so the close
            // below still runs.
            if (cause.getCause() instanceof ReadTimeoutException) {
                // 读超时，发送PINGRESP
                log.error(".....MQTT.......readTimeOut.............Trying reconnect to client.........");
                MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
                MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
                ctx.write(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        } catch (Throwable t) {
            log.error("Trying reconnect to client", t);
        }

        log.error("[exceptionCaught]:" + cause.getMessage());

        // Every exception ends with the channel closed, which then leads to channelInactive.
        ctx.close();
    }

}
