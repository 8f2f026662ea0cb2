/*
 * Lazily creates one shared LruCache and returns that same instance to every caller.
 */
package dalnetia.hanbiro.activity.infrastructure;

import android.support.v4.util.LruCache;

public class Cache {

	/**
	 * Read only at the first getInstance call; since sizeOf is not overridden, the cache counts
	 * entries, not bytes.
	 */
	public static int CACHE_SIZE = 1024 * 1024 * 4;

	// singleton
	private static LruCache<String, Object> cache;
	private static LruCache<String, Object> folderCache;

	public static LruCache<String, Object> getInstance() {
		if (cache == null) {
			cache = new LruCache<String, Object>(Cache.CACHE_SIZE);
		}
		return cache;
	}
}
