/*
 * Holds the pre-cache size in megabytes, 100 by default, which VdoPreCacheManager reads when it
 * builds its cache.
 */
package com.ralronia.aegis.player.cache;

/** The pre-cache's settings. */
public class Config {
    public static final int DEFAULT_CACHE_SIZE_MB = 100;

    private int cacheSizeInMb = DEFAULT_CACHE_SIZE_MB;

    public void setCacheSize(int cacheSizeInMb) {
        this.cacheSizeInMb = cacheSizeInMb;
    }

    public int getCacheSize() {
        return cacheSizeInMb;
    }
}
