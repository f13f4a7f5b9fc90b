/*
 * Keeps a per-key write-allowed flag in an in-memory map, where an unseen key reads as allowed.
 * Spring cache annotations on the getter and setter also record the returned values in the
 * "writeCache" cache under the same key.
 */
package com.pg.service.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@CacheConfig(cacheNames = "writeCache")
public class CachedWriteService {

    private final ConcurrentHashMap<String, Boolean> writeAllowedCache = new ConcurrentHashMap<>();
    private final AtomicInteger fileCounter = new AtomicInteger(0);

    @Cacheable(key = "#key")
    public boolean isWriteAllowed(String key) {
        // Falls back to true without storing it, so the map only holds keys that were explicitly
        // set.
        return writeAllowedCache.getOrDefault(key, true);
    }

    @CachePut(key = "#key")
    public boolean setWriteAllowed(String key, boolean allowed) {
        writeAllowedCache.put(key, allowed);
        return allowed;
    }

    public void checkAndSetFlag(String key) {
        // Stores false only for a key that already reads as disallowed; any unseen or allowed key
        // is left untouched.
        if (!isWriteAllowed(key)) {
            setWriteAllowed(key, false);
        }
    }
}
