// Stand-in for the proxy library's CacheProvider: the launchers only name this type.
package net.rsprox.cache.api;

public interface CacheProvider {
}
