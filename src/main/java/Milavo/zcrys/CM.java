/*
 * Loads and fills the plugin's config.yml and messages.yml, then serves typed settings and colored
 * chat messages from them. loadConfig must run before any getter, because config and
 * messagesConfig stay null until it does. reloadConfig reads both files again and passes the time
 * zone to the time manager. Keys that are missing get default values, while values already in a
 * file are kept. Every message lookup goes through getMessage, and the two formatting methods add
 * the prefix, apply replacement pairs, then turn &#RRGGBB and & codes into chat colors.
 */
package Milavo.zcrys;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * One FileConfiguration is held per file, and the getters read the live object, so after a reload
 * they return new values without this manager being recreated.
 */
public class CM {

    private final KothWars plugin;
    /**
     * Set by loadConfig and reloadConfig to the plugin's own config object; it stays null until
     * one of them runs.
     */
    private FileConfiguration config;
    /**
     * Replaced by a freshly loaded object on each loadMessages call, never merged with the
     * previous copy.
     */
    private FileConfiguration messagesConfig;
    private File messagesFile;

    /**
     * Matches &# followed by exactly six hex digits in either case; group 1 holds the six digits
     * without &#. Shorter forms such as &#ABC do not match and are left as written by this pass.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * getMessage's text for a missing key, followed by the key.
     */
    public static final String MESSAGE_NOT_FOUND = "&#FF5C5C&lError: &#FF8C75Message not found: ";

    public CM(KothWars plugin) {
        this.plugin = plugin;
    }

    /**
     * saveDefaultConfig writes the bundled config.yml only when the file is absent. setDefaults
     * then adds any keys still missing and saveConfig persists them, so values a user has edited
     * survive. Messages are loaded last, after the main config is in place.
     */
    public void loadConfig() {
        plugin.saveDefaultConfig();
        this.config = plugin.getConfig();
        setDefaults();
        plugin.saveConfig();
        loadMessages();
    }

    /**
     * Reads config.yml from disk again without running setDefaults, so keys deleted by hand are
     * not restored here and the getters fall back to their own defaults. The time zone update is
     * skipped when either the KOTH manager or its time manager is null.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        loadMessages();
        if (plugin.getKothManager() != null && plugin.getKothManager().getTimeManager() != null) {
            plugin.getKothManager().getTimeManager().updateAllTimeZones(getTimeZone());
        }
    }

    /**
     * saveResource copies the bundled messages.yml only when no file exists, because replace is
     * false. The loaded file is then filled with default keys and written back.
     */
    private void loadMessages() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        setMessageDefaults();
        saveMessages();
    }

    /**
     * An IOException is logged and swallowed, so the in-memory messages stay usable even when the
     * file cannot be written.
     */
    private void saveMessages() {
        try {
            messagesConfig.save(messagesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save messages.yml: " + e.getMessage());
        }
    }

    /**
     * Each key is set only when contains reports it absent, so a value already present in the file
     * is never overwritten.
     */
    private void setDefaults() {
        if (!config.contains("database.type")) {
            config.set("database.type", "sqlite");
        }
        // The MySQL block is written as a group only when host is missing; when host exists, the
        // other five MySQL keys are not checked one by one.
        if (!config.contains("database.mysql.host")) {
            config.set("database.mysql.host", "localhost");
            config.set("database.mysql.port", 3306);
            config.set("database.mysql.database", "kothwars");
            config.set("database.mysql.username", "root");
            config.set("database.mysql.password", "");
            config.set("database.mysql.ssl", false);
        }
        if (!config.contains("settings.default-capture-time")) {
            config.set("settings.default-capture-time", 120);
        }
        if (!config.contains("settings.update-interval")) {
            config.set("settings.update-interval", 20);
        }
        if (!config.contains("settings.broadcast-messages")) {
            config.set("settings.broadcast-messages", true);
        }
        if (!config.contains("settings.actionbar-progress")) {
            config.set("settings.actionbar-progress", true);
        }
        if (!config.contains("rewards.enabled")) {
            config.set("rewards.enabled", true);
        }
        if (!config.contains("rewards.broadcast-rewards")) {
            config.set("rewards.broadcast-rewards", true);
        }
        if (!config.contains("permissions.admin")) {
            config.set("permissions.admin", "kothwars.admin");
        }
        if (!config.contains("permissions.user")) {
            config.set("permissions.user", "kothwars.user");
        }
        if (!config.contains("clan.placeholder")) {
            config.set("clan.placeholder", "%uclans_tag_nocolor%");
        }
        if (!config.contains("clan.capturer-format")) {
            config.set("clan.capturer-format", "[%clan%] %player%");
        }
        if (!config.contains("clan.mode")) {
            config.set("clan.mode", "individual");
        }
        if (!config.contains("clan.scope")) {
            config.set("clan.scope", "online");
        }
        if (!config.contains("clan.enabled")) {
            config.set("clan.enabled", false);
        }
        if (!config.contains("bossbar.enabled")) {
            config.set("bossbar.enabled", true);
        }
        if (!config.contains("bossbar.max-distance")) {
            config.set("bossbar.max-distance", 50);
        }
        if (!config.contains("timezone")) {
            config.set("timezone", "America/El_Salvador");
        }
    }

    /**
     * Uses the same rule of setting a key only when it is absent. The %name%, %time% and similar
     * tokens are filled later by callers through replacement pairs. The file is saved here and
     * again by loadMessages.
     */
    private void setMessageDefaults() {
        if (!messagesConfig.contains("prefix")) {
            messagesConfig.set("prefix", "&#FFB347&lKOTH &8»");
        }
        if (!messagesConfig.contains("no-permission")) {
            messagesConfig.set("no-permission", "&#FF5C5C&lError: &#FF8C75You lack permission to use this command.");
        }
        if (!messagesConfig.contains("koth-not-found")) {
            messagesConfig.set("koth-not-found", "&#FF5C5C&lError: &#FF8C75No KOTH found with that name.");
        }
        if (!messagesConfig.contains("koth-already-exists")) {
            messagesConfig.set("koth-already-exists", "&#FF5C5C&lError: &#FF8C75A KOTH with that name already exists.");
        }
        if (!messagesConfig.contains("invalid-arguments")) {
            messagesConfig.set("invalid-arguments", "&#FF5C5C&lError: &#FF8C75Invalid arguments. Correct usage: %usage%");
        }
        if (!messagesConfig.contains("unknown-command")) {
            messagesConfig.set("unknown-command", "&#FF5C5C&lError: &#FF8C75Unknown command. Use /koth help for more information.");
        }
        if (!messagesConfig.contains("config-reloaded")) {
            messagesConfig.set("config-reloaded", "&#A2FF86Success: &fConfiguration reloaded successfully.");
        }
        if (!messagesConfig.contains("invalid-time")) {
            messagesConfig.set("invalid-time", "&#FF5C5C&lError: &#FF8C75Invalid time: %time%");
        }
        if (!messagesConfig.contains("invalid-number")) {
            messagesConfig.set("invalid-number", "&#FF5C5C&lError: &#FF8C75Invalid number: %input%");
        }
        if (!messagesConfig.contains("koth-start-error")) {
            messagesConfig.set("koth-start-error", "&#FF5C5C&lError: &#FF8C75Failed to start KOTH.");
        }
        if (!messagesConfig.contains("koth-stop-error")) {
            messagesConfig.set("koth-stop-error", "&#FF5C5C&lError: &#FF8C75Failed to stop KOTH.");
        }
        if (!messagesConfig.contains("koth-delete-error")) {
            messagesConfig.set("koth-delete-error", "&#FF5C5C&lError: &#FF8C75Error deleting KOTH.");
        }
        if (!messagesConfig.contains("time-set-error")) {
            messagesConfig.set("time-set-error", "&#FF5C5C&lError: &#FF8C75Error setting capture time.");
        }
        if (!messagesConfig.contains("glow-toggle-error")) {
            messagesConfig.set("glow-toggle-error", "&#FF5C5C&lError: &#FF8C75Error toggling glow effect.");
        }
        if (!messagesConfig.contains("selection-name-prompt")) {
            messagesConfig.set("selection-name-prompt", "&#FFD580Type a name for your new KOTH in chat:");
        }
        if (!messagesConfig.contains("selection-started")) {
            messagesConfig.set("selection-started", "&#FFD580KOTH creation started: &f'%name%'");
        }
        if (!messagesConfig.contains("selection-instructions")) {
            messagesConfig.set("selection-instructions",
                "&#FFD580Selection instructions:\n&#FFA64D- &fLeft-click: Set first corner\n&#FFA64D- &fRight-click: Set second corner");
        }
        if (!messagesConfig.contains("pos1-set")) {
            messagesConfig.set("pos1-set", "&#A2FF86First position set: &#FFA64D%location%");
        }
        if (!messagesConfig.contains("pos2-set")) {
            messagesConfig.set("pos2-set", "&#A2FF86Second position set: &#FFA64D%location%");
        }
        if (!messagesConfig.contains("selection-complete")) {
            messagesConfig.set("selection-complete",
                "&#FFD580Selection summary:\n&#FFA64DWorld: &f%world%\n&#FFA64DPosition 1: &f%pos1%\n&#FFA64DPosition 2: &f%pos2%\n&#FFA64DVolume: &f%volume% blocks\n&#A2FF86Type the name in chat (or 'cancel' to abort).");
        }
        if (!messagesConfig.contains("koth-created")) {
            messagesConfig.set("koth-created",
                "&#A2FF86Success: &fKOTH '&e%name%&f' created successfully! &fUse &#FFA64D/koth &fto open the configuration GUI.");
        }
        if (!messagesConfig.contains("selection-cancelled")) {
            messagesConfig.set("selection-cancelled", "&#FFB347Notice: &fKOTH creation cancelled.");
        }
        if (!messagesConfig.contains("different-worlds")) {
            messagesConfig.set("different-worlds", "&#FF5C5C&lError: &#FF8C75Both positions must be in the same world.");
        }
        if (!messagesConfig.contains("enter-koth-name")) {
            messagesConfig.set("enter-koth-name", "&#FFD580Enter the name for your new KOTH in chat:");
        }
        if (!messagesConfig.contains("glow-enabled")) {
            messagesConfig.set("glow-enabled", "&#A2FF86Glow effect enabled for KOTH '%koth_name%'");
        }
        if (!messagesConfig.contains("glow-disabled")) {
            messagesConfig.set("glow-disabled", "&#FF5C5CGlow effect disabled for KOTH '%koth_name%'");
        }
        if (!messagesConfig.contains("time-schedule-added")) {
            messagesConfig.set("time-schedule-added", "&#A2FF86Time schedule added: &#FFFFFF%time% on %day% for KOTH '%koth_name%'");
        }
        if (!messagesConfig.contains("enter-time-schedule")) {
            messagesConfig.set("enter-time-schedule", "&#FFD580Enter time for %day% (format: HH:mm):");
        }
        if (!messagesConfig.contains("time-schedule-enabled")) {
            messagesConfig.set("time-schedule-enabled", "&#A2FF86Time-based auto-start enabled for KOTH '%koth_name%'");
        }
        if (!messagesConfig.contains("time-schedule-disabled")) {
            messagesConfig.set("time-schedule-disabled", "&#FF5C5CTime-based auto-start disabled for KOTH '%koth_name%'");
        }
        if (!messagesConfig.contains("time-schedule-cleared")) {
            messagesConfig.set("time-schedule-cleared", "&#FFB347All times cleared for %day% in KOTH '%koth_name%'");
        }
        if (!messagesConfig.contains("invalid-time-format")) {
            messagesConfig.set("invalid-time-format", "&#FF5C5C&lError: &#FF8C75Invalid time format: %input%");
        }
        if (!messagesConfig.contains("auto-start-set")) {
            messagesConfig.set("auto-start-set", "&#A2FF86Auto-start time set to %time% for KOTH '%koth_name%'");
        }
        if (!messagesConfig.contains("auto-start-disabled")) {
            messagesConfig.set("auto-start-disabled", "&#FF5C5CAuto-start disabled for KOTH '%koth_name%'");
        }
        if (!messagesConfig.contains("enter-custom-auto-start-time")) {
            messagesConfig.set("enter-custom-auto-start-time", "&#FFD580Enter custom auto-start time in seconds:");
        }
        if (!messagesConfig.contains("enter-custom-time")) {
            messagesConfig.set("enter-custom-time", "&#FFD580Enter custom time in seconds:");
        }
        if (!messagesConfig.contains("time-set-custom")) {
            messagesConfig.set("time-set-custom", "&#A2FF86Custom capture time set to %seconds% seconds for KOTH '%name%'");
        }
        if (!messagesConfig.contains("rewards-received")) {
            messagesConfig.set("rewards-received", "&#A2FF86Rewards received for winning the KOTH!");
        }
        saveMessages();
    }

    /**
     * Falls back to the same zone ID that setDefaults writes when the key is absent.
     */
    public String getTimeZone() {
        return config.getString("timezone", "America/El_Salvador");
    }

    /**
     * Replaces each &#RRGGBB with the BungeeCord ChatColor for #RRGGBB and copies the rest of the
     * text unchanged. A null input returns null. Plain & codes are not handled here.
     */
    public static String translateHexColors(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = HEX_PATTERN.matcher(message);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String hexCode = matcher.group(1);
            String replacement = ChatColor.of("#" + hexCode).toString();
            // Copies the text between the previous match and this one into buffer, followed by the
            // color string.
            matcher.appendReplacement(buffer, replacement);
        }
        // Copies whatever follows the last match; without this step, the text after the final code
        // would be lost.
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Lowercased, so a value written as MySQL compares equal to mysql.
     */
    public String getDatabaseType() {
        return config.getString("database.type", "sqlite").toLowerCase();
    }

    public int getDefaultCaptureTime() {
        return config.getInt("settings.default-capture-time", 120);
    }

    public int getUpdateInterval() {
        return config.getInt("settings.update-interval", 20);
    }

    public boolean isBroadcastEnabled() {
        return config.getBoolean("settings.broadcast-messages", true);
    }

    public boolean isActionBarEnabled() {
        return config.getBoolean("settings.actionbar-progress", true);
    }

    public boolean areRewardsEnabled() {
        return config.getBoolean("rewards.enabled", true);
    }

    public boolean isBroadcastRewardsEnabled() {
        return config.getBoolean("rewards.broadcast-rewards", true);
    }

    public boolean isClanSystemEnabled() {
        return config.getBoolean("clan.enabled", false);
    }

    public String getClanPlaceholder() {
        return config.getString("clan.placeholder", "%uclans_tag_nocolor%");
    }

    public String getClanCapturerFormat() {
        return config.getString("clan.capturer-format", "[%clan%] %player%");
    }

    /**
     * Lowercased because ClanRewardManager compares the result against lowercase literals such as
     * individual and clan.
     */
    public String getClanMode() {
        return config.getString("clan.mode", "individual").toLowerCase();
    }

    /**
     * Lowercased for the same comparison, where ClanRewardManager checks it against online.
     */
    public String getClanScope() {
        return config.getString("clan.scope", "online").toLowerCase();
    }

    public boolean isBossBarEnabled() {
        return config.getBoolean("bossbar.enabled", true);
    }

    /**
     * setDefaults stores the int 50, and getDouble still returns it as 50.0.
     */
    public double getBossBarMaxDistance() {
        return config.getDouble("bossbar.max-distance", 50.0);
    }

    /**
     * A missing key yields MESSAGE_NOT_FOUND followed by the key and never null; for example, the
     * key foo returns the error text ending in foo.
     */
    public String getMessage(String key) {
        return messagesConfig.getString(key, MESSAGE_NOT_FOUND + key);
    }

    /**
     * replacements are read as pairs of a target followed by its value. They are applied in order
     * with String.replace, so every occurrence of a target is replaced.
     */
    public String getFormattedMessage(String key, String... replacements) {
        String message = getMessage(key);
        // Keys containing "gui-", "title", "header" or "footer" anywhere in the name, and the
        // listed prompt and status keys, are returned without the prefix.
        boolean shouldAddPrefix = !key.contains("gui-") &&
            !key.contains("title") &&
            !key.contains("header") &&
            !key.contains("footer") &&
            !key.equals("prefix") && !key.startsWith("status-") &&
            !key.equals("selection-complete") &&
            !key.equals("selection-instructions") &&
            !key.equals("enter-koth-name") &&
            !key.equals("enter-custom-time") &&
            !key.equals("enter-custom-auto-start-time") &&
            !key.equals("enter-time-schedule");
        if (shouldAddPrefix) {
            String prefix = getMessage("prefix");
            // The prefix itself is skipped when it is missing, which is detected by comparing it
            // with the not-found text for the prefix key.
            if (!prefix.equals(MESSAGE_NOT_FOUND + "prefix")) {
                String translatedPrefix = translateHexColors(prefix);
                String translatedMessage = translateHexColors(message);
                // Both strings are compared after hex translation, so a message that already
                // begins with the prefix is not prefixed a second time. The raw prefix is
                // prepended and gets colored by the later passes.
                if (!translatedMessage.startsWith(translatedPrefix)) {
                    message = prefix + " " + message;
                }
            }
        }
        // The loop stops before length minus one, so an odd trailing element is ignored. With
        // three arguments only the pair at 0 and 1 runs, because i reaches 2 and 2 is not below 2.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        // Hex codes are translated before & codes, and the pair values were inserted before either
        // pass, so color codes inside those values are converted too.
        message = translateHexColors(message);
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Uses the same prefix and replacement steps as getFormattedMessage, with a PlaceholderAPI
     * pass for the given player added before coloring.
     */
    public String getFormattedMessageWithPlaceholders(Player player, String key, String... replacements) {
        String message = getMessage(key);
        // Unlike the list in getFormattedMessage, this one also skips "rewards-received" but not "status-" keys.
        boolean shouldAddPrefix = !key.contains("gui-") &&
            !key.contains("title") &&
            !key.contains("header") &&
            !key.contains("footer") &&
            !key.equals("prefix") &&
            !key.equals("selection-complete") &&
            !key.equals("selection-instructions") &&
            !key.equals("enter-koth-name") &&
            !key.equals("enter-custom-time") &&
            !key.equals("enter-custom-auto-start-time") &&
            !key.equals("enter-time-schedule") &&
            !key.equals("rewards-received");
        if (shouldAddPrefix) {
            String prefix = getMessage("prefix");
            if (!prefix.equals(MESSAGE_NOT_FOUND + "prefix")) {
                String translatedPrefix = translateHexColors(prefix);
                String translatedMessage = translateHexColors(message);
                if (!translatedMessage.startsWith(translatedPrefix)) {
                    message = prefix + " " + message;
                }
            }
        }
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        // Runs only when a placeholder handler exists and player is non-null. Because it follows
        // the pair replacements, %...% tokens inserted by them are also resolved.
        if (plugin.getPlaceholderHandler() != null && player != null) {
            message = PlaceholderAPI.setPlaceholders(player, message);
        }
        message = translateHexColors(message);
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', message);
    }
}
