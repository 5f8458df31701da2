/*
 * Stand-in for the cache factory of a library of the code's maker, which no registry serves: the
 * caches are kept in this process's memory, one a name.
 */
package com.ai.ipu.cache;

import com.ai.ipu.cache.redis.IRedisCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    public enum CacheType {
        redis
    }

    private static final Map<String, MemoryCache> caches = new ConcurrentHashMap<String, MemoryCache>();

    public static ICache getCache(String name) {
        return caches.computeIfAbsent(name, n -> new MemoryCache());
    }

    public static ICache getCache(CacheType type, String name) {
        return getCache(name);
    }

    private static class MemoryCache implements IRedisCache {
        private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public boolean keyExists(String key) {
            return values.containsKey(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void setMapElement(String key, String field, Object value) {
            ((Map<String, Object>) values.computeIfAbsent(key, k -> new ConcurrentHashMap<String, Object>())).put(field, value);
        }

        @Override
        public boolean delMapElement(String key, String[] fields) {
            Object map = values.get(key);
            boolean removed = false;
            if (map instanceof Map) {
                for (String field : fields) {
                    removed |= ((Map<?, ?>) map).remove(field) != null;
                }
            }
            return removed;
        }
    }
}
