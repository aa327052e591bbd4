/*
 * Contract for objects that save themselves when passed to CacheProcessor.
 */
package valreria.vkmusic.core;

public interface Cacheble {

	public void cache();
	
}
