/*
 * Keeps one YAML reward file per KOTH, named after the lowercased KOTH name, in a "Reward" folder
 * under the plugin data folder, and hands those rewards out on capture. Saving filters the item
 * list, serializes it through RewardSerializer and overwrites only the id and item entries.
 * Default commands, sounds, message, title and action keys are written only when missing, so edits
 * to the file survive later saves. processKothCapture is the capture entry point: it loads the
 * items and passes them either to the ClanRewardManager, if one was set, or to giveRewards.
 * giveRewards rereads the same file to run commands and actions, then give items, play sounds,
 * send messages and show the title. The summary helpers count items with the same filter that
 * saving uses.
 */
package Milavo.zcrys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class RewardManager {

    private final KothWars plugin;
    private final RewardSerializer serializer;
    private final File rewardFolder;
    /**
     * Null until setClanRewardManager is called, and that null/non-null state decides which reward
     * path processKothCapture takes.
     */
    private ClanRewardManager clanRewardManager;

    public RewardManager(KothWars plugin) {
        this.plugin = plugin;
        this.serializer = new RewardSerializer(plugin);
        this.rewardFolder = new File(plugin.getDataFolder(), "Reward");

        // A failed mkdirs is only logged, and construction continues. Later saves into the missing
        // folder would then fail with an IOException, which the save methods log.
        if (!rewardFolder.exists()) {
            if (!rewardFolder.mkdirs()) {
                plugin.getLogger().severe("Error creating 'Reward' folder.");
            }
        }
    }

    public void setClanRewardManager(ClanRewardManager clanRewardManager) {
        this.clanRewardManager = clanRewardManager;
    }

    // =================== SAVING METHODS ===================

    private File getKothRewardFile(String kothName) {
        // Names are lowercased, so "Castle" and "castle" read and write the same file.
        return new File(rewardFolder, kothName.toLowerCase() + ".yml");
    }

    /**
     * An existing file is loaded first so that only reward.id and reward.items are replaced. Every
     * other key an admin edited is carried over unchanged.
     */
    public void saveKothRewards(String kothName, List<ItemStack> rewards) {
        File file = getKothRewardFile(kothName);
        YamlConfiguration config = new YamlConfiguration();

        if (file.exists()) {
            config = YamlConfiguration.loadConfiguration(file);
        }

        try {
            // Filter interface items before saving.
            List<ItemStack> filtered = filterInterfaceItems(rewards);

            List<Map<String, Object>> itemsData = serializer.serializeItems(filtered);

            // The id is rewritten on every save with the name exactly as passed, so its case can
            // differ from the lowercased file name.
            config.set("reward.id", kothName);

            // Add the 'give_item' key, default true, if missing
            if (!config.contains("reward.give_item")) config.set("reward.give_item", true);

            config.set("reward.items", itemsData);

            if (!config.contains("reward.commands")) config.set("reward.commands", new ArrayList<String>());
            if (!config.contains("reward.sounds")) config.set("reward.sounds", new ArrayList<String>());

            // Ensure message is saved as a list by default
            if (!config.contains("reward.message")) {
                List<String> defaultMessage = new ArrayList<>();
                defaultMessage.add("&aYou captured the KOTH: &e" + kothName + "&a!");
                config.set("reward.message", defaultMessage);
            }

            if (!config.contains("reward.title")) {
                config.set("reward.title.main", "&6&lKOTH CAPTURED!");
                config.set("reward.title.subtitle", "&e" + kothName);
                config.set("reward.title.fade-in", 10);
                config.set("reward.title.stay", 60);
                config.set("reward.title.fade-out", 10);
            }

            // Add reward actions defaults if they don't exist
            if (!config.contains("reward.actions.broadcast")) {
                config.set("reward.actions.broadcast.enabled", false);
                List<String> broadcastMsg = new ArrayList<>();
                broadcastMsg.add("&e%player% &7has captured &6" + kothName + "&7!");
                config.set("reward.actions.broadcast.message", broadcastMsg);
            }
            if (!config.contains("reward.actions.random-command")) {
                config.set("reward.actions.random-command.enabled", false);
                config.set("reward.actions.random-command.list", new ArrayList<String>());
            }
            if (!config.contains("reward.actions.chance-reward")) {
                config.set("reward.actions.chance-reward.enabled", false);
                // The chance is a percentage, compared in processActions against a roll between 0
                // and 100.
                config.set("reward.actions.chance-reward.chance", 10.0);
                config.set("reward.actions.chance-reward.command", "");
            }

            // An IOException here is logged with the KOTH name and not rethrown, so callers cannot
            // tell that the save failed.
            config.save(file);
            plugin.getLogger().info("Rewards saved for KOTH: " + kothName + " (" + filtered.size() + " items)");

        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Error saving rewards for KOTH: " + kothName, e);
        }
    }

    // Saves rewards without logging a success message
    public void saveKothRewardsSilent(String kothName, List<ItemStack> rewards) {
        File file = getKothRewardFile(kothName);
        YamlConfiguration config;

        if (file.exists()) {
            config = YamlConfiguration.loadConfiguration(file);
        } else {
            config = new YamlConfiguration();
        }

        try {
            // Filter interface items too.
            List<ItemStack> filtered = filterInterfaceItems(rewards);

            List<Map<String, Object>> itemsData = serializer.serializeItems(filtered);

            config.set("reward.id", kothName);
            if (!config.contains("reward.give_item")) config.set("reward.give_item", true);
            config.set("reward.items", itemsData);
            if (!config.contains("reward.commands")) config.set("reward.commands", new ArrayList<String>());
            if (!config.contains("reward.sounds")) config.set("reward.sounds", new ArrayList<String>());

            if (!config.contains("reward.message")) {
                List<String> defaultMessage = new ArrayList<>();
                defaultMessage.add("&aYou captured the KOTH: &e" + kothName + "&a!");
                config.set("reward.message", defaultMessage);
            }

            if (!config.contains("reward.title")) {
                config.set("reward.title.main", "&6&lKOTH CAPTURED!");
                config.set("reward.title.subtitle", "&e" + kothName);
                config.set("reward.title.fade-in", 10);
                config.set("reward.title.stay", 60);
                config.set("reward.title.fade-out", 10);
            }

            // Defaults for silent save
            if (!config.contains("reward.actions.broadcast")) {
                config.set("reward.actions.broadcast.enabled", false);
                List<String> broadcastMsg = new ArrayList<>();
                broadcastMsg.add("&e%player% &7has captured &6" + kothName + "&7!");
                config.set("reward.actions.broadcast.message", broadcastMsg);
            }
            if (!config.contains("reward.actions.random-command")) {
                config.set("reward.actions.random-command.enabled", false);
                config.set("reward.actions.random-command.list", new ArrayList<String>());
            }
            if (!config.contains("reward.actions.chance-reward")) {
                config.set("reward.actions.chance-reward.enabled", false);
                config.set("reward.actions.chance-reward.chance", 10.0);
                config.set("reward.actions.chance-reward.command", "");
            }

            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Error saving rewards silently for KOTH: " + kothName, e);
        }
    }

    // Auxiliary method to remove interface items
    private List<ItemStack> filterInterfaceItems(List<ItemStack> rewards) {
        // A null list gives an empty list. Otherwise items keep their order, and only null, AIR
        // and GUI interface items are dropped.
        List<ItemStack> filtered = new ArrayList<>();
        if (rewards == null) return filtered;

        for (ItemStack item : rewards) {
            // If it's not null, not AIR, and is NOT an interface item, we save it.
            if (item != null && item.getType() != Material.AIR && !GUI.isInterfaceItem(item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    // =================== METHODS FOR LOADING AND MANAGEMENT OF REWARDS ===================

    public List<ItemStack> loadKothRewards(String kothName) {
        File file = getKothRewardFile(kothName);
        if (!file.exists()) return new ArrayList<>();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        try {
            // The value is cast without a check. A reward.items value of another shape throws
            // inside the try and ends as a logged warning with an empty list.
            List<Map<String, Object>> serializedItems = (List<Map<String, Object>>) config.get("reward.items");
            if (serializedItems == null) return new ArrayList<>();

            return serializer.deserializeItems(serializedItems);

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error loading rewards for KOTH: " + kothName, e);
            return new ArrayList<>();
        }
    }

    public void deleteKothRewards(String kothName) {
        File file = getKothRewardFile(kothName);
        if (file.exists()) {
            // A failed delete is only warned about, so the file stays in place and hasRewardsFile
            // still reports true.
            if (!file.delete()) {
                plugin.getLogger().warning("Could not delete reward file for KOTH: " + kothName);
            }
        }
    }

    public boolean hasRewardsFile(String kothName) {
        return getKothRewardFile(kothName).exists();
    }

    public List<String> getAllRewardFiles() {
        List<String> files = new ArrayList<>();
        if (!rewardFolder.exists()) return files;

        // Only .yml files are listed, and the names come back in the lowercased form used to store
        // them. A null from listFiles, such as on an I/O error, yields an empty list.
        File[] fileArray = rewardFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (fileArray != null) {
            for (File f : fileArray) {
                files.add(f.getName().replace(".yml", ""));
            }
        }

        return files;
    }

    public RewardSerializer getSerializer() {
        return serializer;
    }

    public File getRewardFolder() {
        return rewardFolder;
    }

    // =================== REWARD GIVING METHODS ===================

    /**
     * Process KOTH rewards for a winner (main entry point for rewards)
     */
    public void processKothCapture(Player winner, String kothName) {
        // Returns silently when either argument is null or rewards are disabled in the config
        // manager.
        if (winner == null || kothName == null || !plugin.getConfigManager().areRewardsEnabled()) return;

        // Load rewards for this specific KOTH
        List<ItemStack> rewards = loadKothRewards(kothName);

        // If a clan reward manager is set, use the clan system
        if (clanRewardManager != null) {
            // When a clan manager is set, this method does not call giveRewards; the clan manager
            // receives the loaded items instead.
            clanRewardManager.processKothRewards(winner, kothName, rewards);
        } else {
            giveRewards(winner, rewards, kothName);
        }
    }

    /**
     * Executes the full reward system (commands, items, message, sound, title, actions)
     */
    public void giveRewards(Player player, List<ItemStack> rewards, String kothName) {
        if (player == null) return;

        File rewardFile = getKothRewardFile(kothName);
        // Without a file nothing is given at all, not even the rewards list passed in, and only a
        // warning is logged.
        if (!rewardFile.exists()) {
            plugin.getLogger().warning("Reward file not found for KOTH: " + kothName);
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(rewardFile);

        boolean giveItem = config.getBoolean("reward.give_item", true);

        // 1. Execute reward commands
        List<String> commands = config.getStringList("reward.commands");
        // Commands run before processActions, which reads reward.commands again to decide whether
        // the random command may run.
        if (commands != null && !commands.isEmpty()) {
            for (String command : commands) {
                executeCommand(player, command, kothName);
            }
        }

        // Execute reward actions
        processActions(player, config, kothName);

        // 2. Give items ONLY if give_item is true
        if (giveItem && rewards != null && !rewards.isEmpty()) {
            for (ItemStack item : rewards) {
                if (item != null && item.getType() != Material.AIR) {
                    // A clone is added so the caller's stack is not handed into the inventory.
                    // addItem returns the parts that did not fit, and those are dropped at the
                    // player's location.
                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());

                    // Drop items if inventory is full
                    if (!leftover.isEmpty()) {
                        for (ItemStack leftItem : leftover.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), leftItem);
                        }
                    }
                }
            }
        }

        // 3. Play sounds
        List<String> sounds = config.getStringList("reward.sounds");
        if (sounds != null && !sounds.isEmpty()) {
            for (String soundName : sounds) {
                playSound(player, soundName);
            }
        }

        // 4. Send messages (List support and Hex Colors)
        List<String> messages = config.getStringList("reward.message");
        if (messages != null && !messages.isEmpty()) {
            for (String message : messages) {
                // Colour codes are translated before the placeholders are replaced, so any & in a
                // player name stays literal text. Hex colours are applied afterwards.
                String formatted = ChatColor.translateAlternateColorCodes('&', message)
                        .replace("%player%", player.getName())
                        .replace("%koth_name%", kothName);

                formatted = CM.translateHexColors(formatted);

                player.sendMessage(formatted);
            }
        }

        // 5. Display title
        sendTitle(player, config, kothName);
    }

    // Processing logic for reward actions
    private void processActions(Player player, YamlConfiguration config, String kothName) {
        // A file without a reward.actions section skips the broadcast, random-command and chance
        // actions together.
        ConfigurationSection actions = config.getConfigurationSection("reward.actions");
        if (actions == null) return;

        // BROADCAST
        if (actions.getBoolean("broadcast.enabled", false)) {
            List<String> broadcastMessages = actions.getStringList("broadcast.message");
            if (broadcastMessages != null && !broadcastMessages.isEmpty()) {
                for (String msg : broadcastMessages) {
                    String formatted = ChatColor.translateAlternateColorCodes('&', msg)
                            .replace("%player%", player.getName())
                            .replace("%koth_name%", kothName);

                    formatted = CM.translateHexColors(formatted);

                    Bukkit.broadcastMessage(formatted);
                }
            }
        }

        // RANDOM COMMAND
        // Only runs if no general commands were executed.
        List<String> mainCommands = config.getStringList("reward.commands");
        // The random command is an alternative to the main commands. For example, with
        // reward.commands empty and three entries in the list, nextInt(3) picks index 0, 1 or 2
        // and runs just that one.
        boolean generalCommandsExecuted = (mainCommands != null && !mainCommands.isEmpty());

        if (!generalCommandsExecuted && actions.getBoolean("random-command.enabled", false)) {
            List<String> randomCommands = actions.getStringList("random-command.list");
            if (randomCommands != null && !randomCommands.isEmpty()) {
                Random random = new Random();
                String selectedCommand = randomCommands.get(random.nextInt(randomCommands.size()));
                executeCommand(player, selectedCommand, kothName);
            }
        }

        // CHANCE REWARD
        if (actions.getBoolean("chance-reward.enabled", false)) {
            double chance = actions.getDouble("chance-reward.chance", 10.0);
            Random random = new Random();
            // The roll lies in [0, 100) and passes when roll <= chance. A chance of 10 passes
            // about one time in ten, 100 or more always passes, and a negative chance never does.
            double roll = random.nextDouble() * 100;

            if (roll <= chance) {
                String command = actions.getString("chance-reward.command", "");
                // A missing or empty command is skipped, even when the roll succeeds.
                if (!command.isEmpty()) {
                    executeCommand(player, command, kothName);
                }
            }
        }
    }

    /**
     * Null or blank commands are ignored. Both %koth_name% and %koth-name% are replaced with the
     * KOTH name.
     */
    private void executeCommand(Player player, String command, String kothName) {
        if (command == null || command.trim().isEmpty()) return;

        String processedCmd = command
                .replace("%player%", player.getName())
                .replace("%koth_name%", kothName)
                .replace("%koth-name%", kothName);

        // The command runs as the console on a later server tick through the scheduler. It
        // therefore executes after the rest of giveRewards has finished in the current call.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCmd);
        });
    }

    private void playSound(Player player, String soundName) {
        if (soundName == null || soundName.trim().isEmpty()) return;

        try {
            // The name is uppercased and spaces become underscores, so "entity player levelup"
            // resolves as ENTITY_PLAYER_LEVELUP. An unknown name is logged and skipped.
            Sound sound = Sound.valueOf(soundName.toUpperCase().replace(" ", "_"));
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound: " + soundName);
        }
    }

    private void sendTitle(Player player, YamlConfiguration config, String kothName) {
        ConfigurationSection titleSection = config.getConfigurationSection("reward.title");
        if (titleSection == null) return;

        String mainTitle = titleSection.getString("main", "");
        String subtitle = titleSection.getString("subtitle", "");
        // Fade-in, stay and fade-out are in ticks, defaulting to 10, 60 and 10, the same values
        // saveKothRewards writes.
        int fadeIn = titleSection.getInt("fade-in", 10);
        int stay = titleSection.getInt("stay", 60);
        int fadeOut = titleSection.getInt("fade-out", 10);

        // The title is sent when either the main line or the subtitle is non-empty. The empty one
        // is sent as a blank line.
        if (!mainTitle.isEmpty() || !subtitle.isEmpty()) {
            // Replace placeholders and Hex Colors
            String formattedMain = ChatColor.translateAlternateColorCodes('&', mainTitle)
                    .replace("%player%", player.getName())
                    .replace("%koth_name%", kothName);
            formattedMain = CM.translateHexColors(formattedMain);

            String formattedSub = ChatColor.translateAlternateColorCodes('&', subtitle)
                    .replace("%player%", player.getName())
                    .replace("%koth_name%", kothName);
            formattedSub = CM.translateHexColors(formattedSub);

            player.sendTitle(formattedMain, formattedSub, fadeIn, stay, fadeOut);
        }
    }

    // =================== MANAGEMENT AND INFORMATION METHODS ===================

    // Count valid (non-interface) rewards
    public int countValidRewards(List<ItemStack> rewards) {
        // Uses the same test as filterInterfaceItems, so the count matches the number of items a
        // save would keep.
        if (rewards == null) return 0;

        int count = 0;
        for (ItemStack item : rewards) {
            if (item != null && item.getType() != Material.AIR && !GUI.isInterfaceItem(item)) {
                count++;
            }
        }
        return count;
    }

    public String getRewardsSummary(List<ItemStack> rewards) {
        // A null or empty list gives "No rewards". A list holding only null, AIR or interface
        // items gives "No valid rewards". Exactly one valid item gives, for example, "3x Diamond
        // Sword".
        if (rewards == null || rewards.isEmpty()) {
            return "No rewards";
        }

        int validCount = countValidRewards(rewards);

        if (validCount == 0) {
            return "No valid rewards";
        } else if (validCount == 1) {
            // Find the first valid item to show its name
            for (ItemStack item : rewards) {
                if (item != null && item.getType() != Material.AIR && !GUI.isInterfaceItem(item)) {
                    return item.getAmount() + "x " + getItemDisplayName(item);
                }
            }
        }

        // The count is of valid stacks, so two separate diamond stacks produce "2 item types".
        return validCount + " item types";
    }

    private String getItemDisplayName(ItemStack item) {
        // A custom display name is returned as stored. Otherwise the material name is used, for
        // example DIAMOND_SWORD becomes "diamond sword" and then "Diamond Sword".
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        } else {
            String materialName = item.getType().name().toLowerCase().replace('_', ' ');
            return capitalizeWords(materialName);
        }
    }

    private String capitalizeWords(String str) {
        // The first character, and each character that follows whitespace, is uppercased. All
        // other characters, including the whitespace itself, are copied unchanged.
        StringBuilder result = new StringBuilder();
        boolean capitalizeNext = true;

        for (char c : str.toCharArray()) {
            if (Character.isWhitespace(c)) {
                capitalizeNext = true;
                result.append(c);
            } else if (capitalizeNext) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }
}
