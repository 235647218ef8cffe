package Milavo.zcrys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * Turns reward items into the map form kept under reward.items in Reward/<name>.yml and back,
 * through ItemStack.serialize and ItemStack.deserialize, so material, amount, name and lore survive.
 */
public class RewardSerializer {

    private final KothWars plugin;

    public RewardSerializer(KothWars plugin) {
        this.plugin = plugin;
    }

    public List<Map<String, Object>> serializeItems(List<ItemStack> items) {
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (ItemStack item : items) {
            serialized.add(item.serialize());
        }
        return serialized;
    }

    /**
     * An entry that cannot be read is logged and skipped; the others are kept.
     */
    public List<ItemStack> deserializeItems(List<Map<String, Object>> serializedItems) {
        List<ItemStack> items = new ArrayList<>();
        for (Map<String, Object> data : serializedItems) {
            try {
                items.add(ItemStack.deserialize(data));
            } catch (Exception e) {
                plugin.getLogger().warning("Skipping unreadable reward item " + data + ": " + e.getMessage());
            }
        }
        return items;
    }
}
