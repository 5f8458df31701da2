/*
 * Serves HTTP actions on the given port: start builds two NIO event-loop groups, one that accepts
 * connections and one that serves them, and HttpServerInitializer sets up each accepted channel;
 * shutdown closes both groups gracefully.
 */
package com.ai.ipu.push.server.http;

import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * Http action服务
 */
public class HttpServer implements INettyServer {

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    private int httpPort;

    public HttpServer(int httpPort) {
        this.httpPort = httpPort;
    }

    /**
     * Returns once the port is bound; the server runs on its own threads.
     */
    @Override
    public void start() throws Exception {
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();

        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new HttpServerInitializer(null));
        // Because of sync, a bind failure such as a port already in use is thrown from start.
        bootstrap.bind(this.httpPort).sync();
    }

    @Override
    public void shutdown() {
        // The null checks let shutdown be called before start without error.
        if (bossGroup != null)
            bossGroup.shutdownGracefully();
        if (workerGroup != null)
            workerGroup.shutdownGracefully();
    }
}
