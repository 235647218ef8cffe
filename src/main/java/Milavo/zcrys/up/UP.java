/*
 * Checks the Modrinth API for a release of this plugin and tells a player about it. checkForUpdate
 * does the network work on an async scheduler thread. It compares the first entry of the project's
 * version list with the plugin's own version string, then goes back to the main thread with
 * runTask before messaging the player. When the versions differ, a second request fetches the
 * changelog. Messages use "&#RRGGBB" hex codes that translateHexColors converts; debug lines go
 * only to players holding the debug permission.
 */
package Milavo.zcrys.up;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UP {
    /**
     * Used both in the API path and in the download link shown to players.
     */
    private static final String PROJECT_ID = "wZoAukZr";
    /** The API address comes from the kothwars.modrinth.api system property, else the real one. */
    private static String versionUrl() {
        return System.getProperty("kothwars.modrinth.api", "https://api.modrinth.com/v2") + "/project/" + PROJECT_ID + "/version";
    }
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    private static final int TIMEOUT_MS = 5000;

    /**
     * Any mismatch, ignoring case, counts as an update; the two versions are not ordered.
     */
    public static void checkForUpdate(JavaPlugin plugin, Player player) {
        // Running off the main thread keeps HTTP waits, each bounded by the 5000 ms timeouts, from
        // stalling the server tick.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String latestVersion = getLatestVersion();
                if (latestVersion == null) {
                    logDebug(plugin, player, "⚠ Could not fetch latest version");
                    return;
                }
                String currentVersion = plugin.getDescription().getVersion();
                if (!latestVersion.equalsIgnoreCase(currentVersion)) {
                    String updateDescription = getLatestUpdateDescription();
                    // The permission check and message run back on the main thread, after both
                    // requests have finished.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.hasPermission("kothwars.update.notify")) {
                            sendStylishUpdateMessage(player, currentVersion, latestVersion, updateDescription);
                        }
                    });
                } else {
                    logDebug(plugin, player, "✅ Plugin is up to date");
                }
            } catch (Exception e) {
                logDebug(plugin, player, "⚠ Error checking updates: " + e.getMessage());
            }
        });
    }

    /**
     * Treats element 0 of the returned array as the latest version. A non-200 status or an empty
     * array yields null, which the caller reports as a fetch failure. A missing version_number
     * throws, and the caller's catch reports that.
     */
    private static String getLatestVersion() throws Exception {
        HttpURLConnection connection = createConnection(versionUrl());
        if (connection.getResponseCode() == 200) {
            JSONArray versionsArray = (JSONArray) JSONValue.parseWithException(IOUtils.toString(connection.getInputStream(), "UTF-8"));
            if (versionsArray != null && !versionsArray.isEmpty()) {
                JSONObject latestVersion = (JSONObject) versionsArray.get(0);
                return latestVersion.get("version_number").toString();
            }
        }
        return null; 
    }

    /**
     * Falls back to the default text on a non-200 status, an empty array or a null changelog.
     * Exceptions go to checkForUpdate's catch, which then sends no notice.
     */
    private static String getLatestUpdateDescription() throws Exception {
        HttpURLConnection connection = createConnection(versionUrl());
        if (connection.getResponseCode() == 200) {
            JSONArray versionsArray = (JSONArray) JSONValue.parseWithException(IOUtils.toString(connection.getInputStream(), "UTF-8"));
            if (versionsArray != null && !versionsArray.isEmpty()) {
                JSONObject latestVersion = (JSONObject) versionsArray.get(0);
                return latestVersion.get("changelog") != null ? latestVersion.get("changelog").toString() : "New features and improvements";
            }
        }
        return "New features and improvements"; 
    }

    private static HttpURLConnection createConnection(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "KothWars-UpdateChecker");
        return connection;
    }

    // Replaces "&#RRGGBB" codes with the matching hex chat colour, then the "&" codes
    private static String translateHexColors(String message) {
        if (message == null) return null;
        Matcher matcher = HEX_PATTERN.matcher(message);
        // StringBuffer is the type Matcher.appendReplacement accepts here.
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String hexCode = matcher.group(1);
            // For example, "&#FFD700" becomes the hex chat colour for #FFD700.
            String replacement = ChatColor.of("#" + hexCode).toString();
            matcher.appendReplacement(buffer, replacement);
        }
        matcher.appendTail(buffer);
        // Runs after the hex pass, so codes such as &l and &r become formatting codes.
        return ChatColor.translateAlternateColorCodes('&', buffer.toString());
    }

    private static void sendStylishUpdateMessage(Player player, String currentVersion, String latestVersion, String updateDescription) {
        player.sendMessage(translateHexColors(
            "&#FF6B35⚡ &lKOTHWARS UPDATE! &r&#FFA500⚡ A new version is available! &#00CED1(" + latestVersion + ")&#FFFFFF\n" +
            "&#FF4500You are using: &#FFFFFF" + currentVersion + "\n" +
            "&#FFD700What's new: &#FFFFFF" + updateDescription + "\n" +
            "&#00CED1Download it here: &#1E90FFhttps://modrinth.com/project/" + PROJECT_ID
        ));
    }

    /**
     * Only the sending is scheduled on the main thread; the permission check runs on the calling
     * thread.
     */
    private static void logDebug(JavaPlugin plugin, Player player, String message) {
        if (player.hasPermission("kothwars.update.debug")) {
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(translateHexColors("&#FF5C5C" + message)));
        }
    }
}
