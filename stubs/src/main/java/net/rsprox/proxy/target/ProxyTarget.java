// Stand-in for the proxy library's ProxyTarget: what initializeHttpServer prepared.
package net.rsprox.proxy.target;

public final class ProxyTarget {

    private final boolean successfullyLoaded;

    public ProxyTarget(boolean successfullyLoaded) {
        this.successfullyLoaded = successfullyLoaded;
    }

    /** Whether the target's jav_config could be read. */
    public boolean isSuccessfullyLoaded() {
        return successfullyLoaded;
    }
}
