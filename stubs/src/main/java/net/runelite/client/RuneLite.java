// Stand-in for the game client's main: it shows the jav_config it was given and the bundled
// items' stats, then stays open until its standard input closes.
package net.runelite.client;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.runelite.client.game.ItemManager;

public final class RuneLite {

    private RuneLite() {
    }

    public static void main(String[] args) throws Exception {
        try (InputStream in = URI.create(args[0]).toURL().openStream()) {
            System.out.println("[client] jav_config from " + args[0] + ":");
            System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("[client] could not read jav_config: " + e);
        }
        ItemManager itemManager = new ItemManager();
        for (int id : itemManager.getItemIds()) {
            System.out.println("[client] item " + id + " " + itemManager.getItemComposition(id).getName()
                    + ": " + itemManager.getItemStats(id) + " | " + itemManager.getItemStats(id, true));
        }
        System.out.println("[client] open until standard input closes");
        while (System.in.read() != -1) {
        }
    }
}
