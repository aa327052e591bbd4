/*
 * Eager singleton created in a static block; cache simply calls cache on the object it is given.
 */
package valreria.vkmusic.core;

public class CacheProcessor {

	private static final CacheProcessor instance;
	
	static {
		instance = new CacheProcessor();
	}
	
	private CacheProcessor() {}
	
	public static CacheProcessor getInstance() {
		return instance; 
	}
	
	public void cache(Cacheble c) {
		c.cache();
	}
	
}
