// Stand-in for the proxy library's session monitor: the events a launched client reports.
package net.rsprox.shared;

import net.rsprox.cache.api.CacheProvider;
import net.rsprox.shared.property.RootProperty;

public interface SessionMonitor<T> {

    void onLogin(T header);

    void onLogout(T header);

    void onCacheUpdate(CacheProvider cacheProvider);

    void onIncomingBytesPerSecondUpdate(long bytesPerSecond);

    void onOutgoingBytesPerSecondUpdate(long bytesPerSecond);

    void onNameUpdate(String name);

    void onUserInformationUpdate(long accountId, long displayId);

    void onTranscribe(int opcode, RootProperty property);
}
