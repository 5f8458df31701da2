package com.ai.ipu.push.server.registe;

/**
 * Registers this push server with the registry.
 */
public interface IRegisterServer {
    /**
     * mqttPort and httpPort are this server's two listening ports, sent together.
     */
    void register(String url, String host, int mqttPort, int httpPort) throws Exception;
}
