// Stand-in for the proxy library's RootProperty: the launchers only name this type.
package net.rsprox.shared.property;

public interface RootProperty {
}
