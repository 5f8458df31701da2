/*
 * Stand-in for the registry server that push servers register with in cluster mode, which is
 * another program of the code's maker. Run as: RegistryServer <port> <serverRegisterKey>; it
 * listens on this machine's loopback address. It takes action=RegisterPushServer&data={json}
 * (form POST or query), records the server when server_register_key matches its own key and
 * answers {"X_RESULTCODE":0}, else a negative X_RESULTCODE.
 */
package com.ai.ipu.push.registry;

import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistryServer {

    private final String serverRegisterKey;

    private final List<IData> servers = new CopyOnWriteArrayList<IData>();

    private final HttpServer httpServer;

    public RegistryServer(int port, String serverRegisterKey) throws Exception {
        this.serverRegisterKey = serverRegisterKey;
        this.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.httpServer.createContext("/", this::handle);
        this.httpServer.start();
    }

    public static void main(String[] args) throws Exception {
        new RegistryServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("registry listening on " + args[0]);
    }

    /** The servers registered so far, each as the data it sent. */
    public List<IData> getServers() {
        return servers;
    }

    public void stop() {
        httpServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        IData params = new DataMap();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        IData result = new DataMap();
        if (!"RegisterPushServer".equals(params.getString("action")) || params.get("data") == null) {
            result.put("X_RESULTCODE", -1);
            result.put("X_RESULTINFO", "unknown action");
        } else {
            IData data = new DataMap(params.getString("data"));
            if (serverRegisterKey.equals(data.getString("server_register_key"))) {
                servers.add(data);
                System.out.println("registered push server " + data);
                result.put("X_RESULTCODE", 0);
            } else {
                result.put("X_RESULTCODE", -2);
                result.put("X_RESULTINFO", "server_register_key does not match");
            }
        }
        byte[] answer = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
