/*
 * Stand-in for the cache interface of a library of the code's maker, which no registry serves.
 */
package com.ai.ipu.cache;

public interface ICache {
    void put(String key, Object value);

    Object get(String key);

    void remove(String key);

    boolean keyExists(String key);
}
