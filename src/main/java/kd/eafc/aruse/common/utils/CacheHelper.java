/*
 * Reads and writes string values in the shared distributed cache region "eafc", with each entry
 * living for a given number of seconds.
 */
package kd.eafc.aruse.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 分布式缓存：按秒过期的文本缓存
 */
public class CacheHelper {
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * 取缓存，不存在或已过期时返回null
     */
    public static String get(String key) {
        // The cast assumes the key holds a string, as put stores; any other value type would throw
        // ClassCastException here.
        return (String) CACHE.get(key);
    }

    /**
     * 放入缓存，timeout秒后过期
     */
    public static void put(String key, String value, int timeout) {
        CACHE.put(key, value, timeout);
    }
}
