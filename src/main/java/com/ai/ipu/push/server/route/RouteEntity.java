package com.ai.ipu.push.server.route;

/**
 * Where a client's pushes go: the host and HTTP port of its server.
 */
public class RouteEntity {
    private String host;
    /**
     * ConnectProcesser stores the HTTP port here, not the MQTT port.
     */
    private int port;

    /**
     * Lets the entity be built field by field through the setters.
     */
    public RouteEntity() {
    }

    public RouteEntity(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
