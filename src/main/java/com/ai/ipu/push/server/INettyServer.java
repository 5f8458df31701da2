package com.ai.ipu.push.server;

/**
 * A Netty server that can be started and shut down.
 */
public interface INettyServer {
    void start() throws Exception;

    /**
     * HttpServer's version skips groups never made, so it also works before start.
     */
    void shutdown();
}
