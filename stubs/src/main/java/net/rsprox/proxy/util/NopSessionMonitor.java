// Stand-in for the proxy library's session monitor that ignores every event.
package net.rsprox.proxy.util;

import net.rsprox.proxy.binary.BinaryHeader;
import net.rsprox.shared.SessionMonitor;

public enum NopSessionMonitor implements SessionMonitor<BinaryHeader> {
    INSTANCE
}
