/*
 * Builds the pipeline of each accepted MQTT socket channel in this order: optional TLS, read-idle
 * detection and its timeout handler, the MQTT decoder and encoder, logging, metrics, the MQTT
 * message handler, and optionally a custom handler placed right after it. Netty calls initChannel
 * once per new connection, and initChannel delegates to initPipeline.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.handler.BaseDuplexHandler;
import com.ai.ipu.push.server.handler.ChannelIdleTimeoutHandler;
import com.ai.ipu.push.server.metrics.MetricsHandler;
import com.ai.ipu.push.server.mqtt.handler.MqttChannelHandler;
import com.ai.ipu.push.server.util.DefineServerManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;

public class MqttChannelInitializer extends ChannelInitializer<SocketChannel> {

    private SslContext sslContext;

    public MqttChannelInitializer(SslContext sslCtx) {
        this.sslContext = sslCtx;
    }

    public void initPipeline(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // A null context means plain TCP. When a context is present, the TLS handler must come
        // first so that every later handler sees decrypted bytes.
        if (this.sslContext != null) {
            pipeline.addLast(this.sslContext.newHandler(ch.alloc()));
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // 空闲检测：超过配置的读空闲时间后触发空闲事件
        ///////////////////////////////////////////////////////////////////////////////////////
        pipeline.addLast("idleStateHandler", new IdleStateHandler(NettyServerConfig.getChannelIdleTimeout(), 0, 0));

        // 用于最终处理空闲连接，一旦IdleStateHandler检测到空闲的连接之后，触发超时事件，用户在事件里进行处理
        pipeline.addAfter("idleStateHandler", "idleEventHandler", new ChannelIdleTimeoutHandler());
        ///////////////////////////////////////////////////////////////////////////////////////

        pipeline.addLast("decoder", new MqttDecoder());
        // The encoder is one shared instance, while each channel gets a new decoder because the
        // decoder keeps parse state for its connection.
        pipeline.addLast("encoder", MqttEncoder.INSTANCE);

        // 记录通道事件日志
        pipeline.addLast("logging", new LoggingHandler(LogLevel.INFO));
        // Metrics and the message handler sit after the codec, so they receive decoded MQTT
        // messages rather than raw bytes.
        pipeline.addLast("metrics", new MetricsHandler());
        pipeline.addLast("handler", new MqttChannelHandler());

        // The custom handler is requested again for each channel. If one exists, it is inserted by
        // name after "handler", so it receives whatever events the MQTT handler passes on.
        BaseDuplexHandler defineHandler = DefineServerManager.takeDefineHandler();
        if (defineHandler != null) {
            pipeline.addAfter("handler", "event", defineHandler);
        }
    }

    @Override
    public void initChannel(SocketChannel channel) throws Exception {
        this.initPipeline(channel);
    }

}
