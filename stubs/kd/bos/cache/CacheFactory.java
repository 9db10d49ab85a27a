/*
 * Stand-in for the platform's CacheFactory: one in-memory cache per region, and the temp file cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Stand-in internals: empties every region (a fresh platform). */
    public static void clear() {
        COMMON.regions.values().forEach(DistributeSessionlessCache::clear);
    }
}
