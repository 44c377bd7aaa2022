// Stand-in for the proxy library's session monitor that ignores every event.
package net.rsprox.proxy.util;

import net.rsprox.cache.api.CacheProvider;
import net.rsprox.proxy.binary.BinaryHeader;
import net.rsprox.shared.SessionMonitor;
import net.rsprox.shared.property.RootProperty;

public enum NopSessionMonitor implements SessionMonitor<BinaryHeader> {
    INSTANCE;

    @Override
    public void onLogin(BinaryHeader header) {
    }

    @Override
    public void onLogout(BinaryHeader header) {
    }

    @Override
    public void onCacheUpdate(CacheProvider cacheProvider) {
    }

    @Override
    public void onIncomingBytesPerSecondUpdate(long bytesPerSecond) {
    }

    @Override
    public void onOutgoingBytesPerSecondUpdate(long bytesPerSecond) {
    }

    @Override
    public void onNameUpdate(String name) {
    }

    @Override
    public void onUserInformationUpdate(long accountId, long displayId) {
    }

    @Override
    public void onTranscribe(int opcode, RootProperty property) {
    }
}
