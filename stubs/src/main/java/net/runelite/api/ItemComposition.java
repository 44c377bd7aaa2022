// Stand-in for the game client's ItemComposition (no registry serves the client).
package net.runelite.api;

public interface ItemComposition {

    String getName();
}
