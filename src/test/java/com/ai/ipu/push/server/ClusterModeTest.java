package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.registry.RegistryServer;
import com.ai.ipu.push.server.config.TestConfig;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.session.SessionManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClusterModeTest {
    private static RegistryServer registry;

    @BeforeClass
    public static void startRegistryAndServer() throws Exception {
        registry = new RegistryServer(8090, "k1");
        TestConfig.set("isCluster", "true");
        TestServer.start();
    }

    @AfterClass
    public static void stopRegistry() {
        registry.stop();
    }

    @Test
    public void serverRegistersWithTheRegistry() throws Exception {
        TestServer.await("the server registers", () -> registry.getServers().size() == 1);
        IData server = registry.getServers().get(0);
        assertEquals("k1", server.getString("server_register_key"));
        assertEquals(IpUtil.getHostAddress(), server.getString("host"));
        assertEquals(1883, server.getInt("mqttPort"));
        assertEquals(8080, server.getInt("httpPort"));
    }

    @Test
    public void clientRouteIsWrittenOnConnectAndRemovedWhenItGoes() throws Exception {
        ICache routes = CacheFactory.getCache(ServerRouteManager.CLIENT_ROUTE_CACHE);
        MqttClient a = TestServer.connect("a");
        RouteEntity route = JSON.parseObject((String) routes.get("a"), RouteEntity.class);
        assertEquals(IpUtil.getHostAddress(), route.getHost());
        assertEquals(8080, route.getPort());
        assertEquals(0, routes.get("a_takePush"));
        a.disconnect();
        TestServer.await("the route is removed", () -> !routes.keyExists("a"));

        a = TestServer.connect("a");
        String otherServers = JSON.toJSONString(new RouteEntity("push2.example", 8080));
        routes.put("a", otherServers);
        a.disconnect();
        TestServer.await("the session is removed", () -> SessionManager.getInstance().getSession("a") == null);
        assertEquals(otherServers, routes.get("a"));
        assertTrue(routes.keyExists("a_takePush"));
    }
}
