// Stand-in for the game client's ItemManager: the items of the bundled items.json.
package net.runelite.client.game;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.runelite.api.ItemComposition;

/**
 * Unlike RuneLite's ItemManager, which is injected with the game client, this stub has a
 * no-argument constructor and takes names and stats only from a bundled items.json.
 */
public class ItemManager {

    private final Map<Integer, ItemStats> itemStats = new LinkedHashMap<>();
    private final Map<Integer, String> itemNames = new LinkedHashMap<>();

    public ItemManager() throws IOException {
        try (Reader reader = new InputStreamReader(ItemManager.class.getResourceAsStream("/items.json"),
                StandardCharsets.UTF_8)) {
            JsonObject items = JsonParser.parseReader(reader).getAsJsonObject();
            Gson gson = new Gson();
            for (String id : items.keySet()) {
                JsonObject item = items.getAsJsonObject(id);
                itemNames.put(Integer.valueOf(id), item.get("name").getAsString());
                itemStats.put(Integer.valueOf(id), gson.fromJson(item.get("stats"), ItemStats.class));
            }
        }
    }

    public Set<Integer> getItemIds() {
        return itemNames.keySet();
    }

    public ItemComposition getItemComposition(int itemId) {
        String name = itemNames.get(itemId);
        return () -> name;
    }

    public ItemStats getItemStats(int itemId) {
        return itemStats.get(itemId);
    }

    public net.runelite.http.api.item.ItemStats getItemStats(int itemId, boolean allowNote) {
        return itemStats.get(itemId);
    }
}
