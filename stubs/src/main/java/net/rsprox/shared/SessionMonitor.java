// Stand-in for the proxy library's session monitor: the events a launched client reports. The
// stand-in proxy reports none, so each event is ignored unless a monitor overrides it.
package net.rsprox.shared;

import net.rsprox.cache.api.CacheProvider;
import net.rsprox.shared.property.RootProperty;

public interface SessionMonitor<T> {

    default void onLogin(T header) {
    }

    default void onLogout(T header) {
    }

    default void onCacheUpdate(CacheProvider cacheProvider) {
    }

    default void onIncomingBytesPerSecondUpdate(long bytesPerSecond) {
    }

    default void onOutgoingBytesPerSecondUpdate(long bytesPerSecond) {
    }

    default void onNameUpdate(String name) {
    }

    default void onUserInformationUpdate(long accountId, long displayId) {
    }

    default void onTranscribe(int opcode, RootProperty property) {
    }
}
