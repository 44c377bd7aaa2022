// Stand-in for the proxy library's progress callback (no registry serves the library).
package net.rsprox.proxy.util;

public interface ProgressCallback {

    /** Progress is a fraction from 0 to 1. */
    void update(double progress, String title, String message, String stage);
}
