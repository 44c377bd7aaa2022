// Stand-in for the proxy library's BinaryHeader: the launchers only name this type.
package net.rsprox.proxy.binary;

public interface BinaryHeader {
}
