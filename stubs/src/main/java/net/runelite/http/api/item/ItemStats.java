// Stand-in for the game client's item stats, filled by Gson from JSON.
package net.runelite.http.api.item;

public class ItemStats {

    private double weight;
    private int attackBonus;
    private int strengthBonus;

    @Override
    public String toString() {
        return "weight=" + weight + " attackBonus=" + attackBonus + " strengthBonus=" + strengthBonus;
    }
}
