/*
 * Runs an MQTT listener on one port with Netty. start picks a TLS context, which comes from
 * configured certificate and key files, from a fresh self-signed pair, or is left out. It then
 * binds a server whose boss group accepts connections and whose worker group serves them, with
 * MqttChannelInitializer setting up each connection. start blocks until the listening channel
 * closes. shutdown stops both groups and is also reached from the JVM shutdown hook through
 * destroy. In cluster mode the server registers itself under the host address once the bind has
 * succeeded.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.registe.RegisterServerManager;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.IpUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;

/**
 * Mqtt协议服务
 */
public class MqttServer implements INettyServer {
    protected final static ILogger log = IpuLoggerFactory.createLogger(MqttServer.class);

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    private int mqttPort;

    private boolean isSsl = false;

    public MqttServer(int mqttPort, boolean isSsl) {
        this.mqttPort = mqttPort;
        this.isSsl = isSsl;
    }

    /**
     * Same as the two-argument constructor with SSL turned off.
     */
    public MqttServer(int mqttPort) {
        this.mqttPort = mqttPort;
        this.isSsl = false;
    }

    @Override
    public void start() throws Exception {
        // When SSL is on, the server presents the certificate and key of sslCertPath and sslKeyPath,
        // which clients can verify; without them a new self-signed certificate is made on every
        // start, so clients must accept an untrusted certificate.
        final SslContext sslCtx;
        String sslCertPath = PushConfig.getValue("sslCertPath");
        // sslKeyPath is read only when sslCertPath is set, and both files go into the same
        // builder.
        if (this.isSsl && sslCertPath != null) {
            sslCtx = SslContextBuilder.forServer(new File(sslCertPath), new File(PushConfig.getValue("sslKeyPath")))
                    .build();
        }
        else if (this.isSsl) {
            SelfSignedCertificate ssc = new SelfSignedCertificate();
            sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey())
                    .build();

        }
        else {
            sslCtx = null;
        }

        // The groups are created on each start and kept in fields so shutdown can reach them.
        // Before start they are null, which shutdown checks.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();

        ServerBootstrap bootstrap = new ServerBootstrap();
        // option settings apply to the listening socket, and childOption settings apply to each
        // accepted connection.
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new MqttChannelInitializer(sslCtx))
                .option(ChannelOption.SO_BACKLOG, NettyServerConfig.getSoBacklog())
                .option(ChannelOption.SO_REUSEADDR, NettyServerConfig.getSoReuseaddr())
                .childOption(ChannelOption.TCP_NODELAY, NettyServerConfig.getTcpNodelay())
                .childOption(ChannelOption.SO_KEEPALIVE, NettyServerConfig.getSoKeepalive());

        // The hook calls destroy, which catches exceptions, so a failing shutdown is logged and
        // does not break JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                MqttServer.this.destroy();
            }
        });

        // The bind is synced, so a bind failure is thrown here, before this server is registered.
        ChannelFuture future = bootstrap.bind(this.mqttPort).sync();

        if (PushConfig.isCluster()) {
            // 集群模式下注册服务
            RegisterServerManager.register(this, IpUtil.getHostAddress());
        }

        // Blocks the calling thread until the listening channel closes, for example after
        // shutdown, so start does not return while the server is running.
        future.channel().closeFuture().sync();
    }

    @Override
    public void shutdown() {
        // shutdownGracefully returns a future without waiting for it, so shutdown itself does not
        // block.
        if (bossGroup != null)
            bossGroup.shutdownGracefully();
        if (workerGroup != null)
            workerGroup.shutdownGracefully();
    }

    protected void destroy() {
        try {
            this.shutdown();

        } catch (Exception e) {
            log.error("mqttServer destory异常：" + e.getMessage());
        }
    }

    /**
     * Both static getters read from DefineServerManager, not from this instance's mqttPort, so
     * they can report a different port than the one bound here.
     */
    public static int getHttpPort() {
        return DefineServerManager.takeHttpPort();
    }

    public static int getMqttPort() {
        return DefineServerManager.takeServerPort();
    }

}
