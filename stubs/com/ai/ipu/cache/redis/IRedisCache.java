/*
 * Stand-in for the redis cache interface of a library of the code's maker, which no registry
 * serves: a key may hold a map of fields.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;

public interface IRedisCache extends ICache {
    void setMapElement(String key, String field, Object value);

    /**
     * True when at least one of the fields was there and is removed.
     */
    boolean delMapElement(String key, String[] fields);
}
