// Stand-in for the game client's ItemStats, returned by ItemManager.getItemStats(int).
package net.runelite.client.game;

public class ItemStats extends net.runelite.http.api.item.ItemStats {
}
