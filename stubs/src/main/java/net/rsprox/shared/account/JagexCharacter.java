// Stand-in for the proxy library's JagexCharacter: the launchers only name this type.
package net.rsprox.shared.account;

public interface JagexCharacter {
}
