/*
 * Keeps client routing records in the "client_route" cache. On register, the client id maps to its
 * RouteEntity as JSON, plus a "<clientId>_takePush" entry set to 0. On unregister, the record is
 * deleted only if its host and port match this server, so a route now pointing at another server
 * is left alone. Both methods catch and log errors instead of throwing.
 */
package com.ai.ipu.push.server.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.alibaba.fastjson.JSON;

/**
 * 路由管理类
 */
public class ServerRouteManager {


    /** The constant log variable */
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);

    /**
     * 客户端路由cache
     */
    public static final String CLIENT_ROUTE_CACHE = "client_route";

    /**
     * 将客户端路由写入缓存
     */
    public static boolean registerRouteServer(String clientId, RouteEntity routeEntity) {
        // Returns false only when serialization or a cache write throws. Registering the same
        // client again overwrites the earlier route and resets its takePush entry to 0.
        boolean isRegister = true;
        try {
            if (PushConfig.getEnableLog()) {
                log.debug("*****************write cache begin**********************");
            }
            String routeEntityJson = JSON.toJSONString(routeEntity);
            ICache cache = CacheFactory.getCache(CLIENT_ROUTE_CACHE);
            if (PushConfig.getEnableLog()) {
                log.debug("*****************write cache:[clientId]:[" + clientId + "],[route]:[" + routeEntityJson + "]**********************");
            }
            cache.put(clientId, routeEntityJson);
            // If the route write succeeds and this one throws, the route stays in the cache but
            // the method still returns false.
            cache.put(clientId + "_takePush", 0);//初始化为0
            if (PushConfig.getEnableLog()) {
                log.debug("*****************write memcache end**********************");
            }

        } catch (Exception e) {
            log.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常", e);
            IpuUtility.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常");
            isRegister = false;
        }
        return isRegister;
    }

    /**
     * 清除指向本服务的客户端路由
     */
    public static void unregisterRouteServer(String clientId) {
        try {
            ICache cache = CacheFactory.getCache(CLIENT_ROUTE_CACHE);
            //判断路由客户端的信息是否和自己相同，如果相同就清除路由。
            String routeEntityJson = null;
            // Checking the key first means an unknown client leaves routeEntityJson null, so
            // nothing is parsed or removed.
            if (cache.keyExists(clientId)) {
                routeEntityJson = (String) cache.get(clientId);
            }
            if (routeEntityJson != null) {
                RouteEntity routeEntity = JSON.parseObject(routeEntityJson, RouteEntity.class);
                // The host is compared without case against this machine's address, and the port
                // against this server's HTTP port. For example, a route with port 8080 is removed
                // only by a server at that address listening on 8080.
                if (IpUtil.getHostAddress().equalsIgnoreCase(routeEntity.getHost()) && MqttServer.getHttpPort() == routeEntity.getPort()) {
                    // Only the route key is removed; the _takePush entry written at registration
                    // stays in the cache.
                    cache.remove(clientId);
                } else {
                    log.info(MqttServer.getHttpPort() + "[" + clientId + "]信息被更改,路由无法生成");
                }
            }
        } catch (Exception e) {
            // A parse or cache failure leaves the route in place and is only logged and reported,
            // never thrown to the caller.
            log.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常", e);
            IpuUtility.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常");
        }

    }
}
