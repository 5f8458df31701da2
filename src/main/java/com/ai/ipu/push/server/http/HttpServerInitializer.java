/*
 * Builds the pipeline for each accepted HTTP connection: optional TLS, then request decoding,
 * response encoding, body aggregation and the action dispatcher, with initChannel only delegating
 * to initPipeline.
 */
package com.ai.ipu.push.server.http;

import com.ai.ipu.push.server.http.action.HttpActionHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.ssl.SslContext;

public class HttpServerInitializer extends ChannelInitializer<SocketChannel> {

    private final SslContext sslContext;

    public HttpServerInitializer(SslContext sslCtx) {
        this.sslContext = sslCtx;
    }

    protected void initPipeline(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // A null SslContext means plain HTTP; when one is given, the TLS handler goes first so
        // every later handler sees decrypted bytes.
        if (sslContext != null) {
            pipeline.addLast(sslContext.newHandler(ch.alloc()));
        }

        pipeline.addLast(new HttpRequestDecoder());
        pipeline.addLast(new HttpResponseEncoder());
        // Joins a request and its body into one full message of at most 1048576 bytes (1 MiB), so
        // HttpActionHandler receives the whole body in one read.
        pipeline.addLast(new HttpObjectAggregator(1048576));
        pipeline.addLast(new HttpActionHandler());
    }

    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        initPipeline(channel);
    }
}
