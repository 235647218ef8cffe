/*
 * Builds each event body on the calling thread, reading the player's name and UUID there, and
 * leaves only the network round trip to an asynchronous scheduler task. The task captures the
 * finished byte array and the address string, so the queued post never reads the Player or the
 * caller's map. A reply outside 2xx is logged as a refusal, separately from connection or I/O
 * errors, and neither reaches the caller.
 */
package Milavo.zcrys;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;

/**
 * KM's external events: each one is posted as JSON to events.webhook-url of config.yml, off the
 * server thread. An empty address sends nothing; a failed post is logged as a warning.
 */
public class EventSender {

    /**
     * Applied to both the connect and the read phase, so a stalled endpoint holds an async worker
     * for at most about 5 s per phase, 10 s in all.
     */
    private static final int TIMEOUT_MS = 5000;

    private final KothWars plugin;

    public EventSender(KothWars plugin) {
        this.plugin = plugin;
    }

    @SuppressWarnings("unchecked")
    public void sendEvent(String type, String kothName, Player player, Map<String, Object> data) {
        // Read on each call, with an empty string when the key is absent, which the check below
        // treats like a blank address.
        String address = plugin.getConfigManager().getConfig().getString("events.webhook-url", "");
        if (address == null || address.trim().isEmpty()) {
            return;
        }

        // With no player, both player fields become JSON null; a null data map becomes an empty
        // object, so "data" is always an object.
        JSONObject json = new JSONObject();
        json.put("event", type);
        json.put("koth", kothName);
        json.put("player", player != null ? player.getName() : null);
        json.put("player_uuid", player != null ? player.getUniqueId().toString() : null);
        json.put("timestamp", System.currentTimeMillis());
        json.put("data", data != null ? new JSONObject(data) : new JSONObject());
        // Serialised before the task is queued, so the async thread works only on these bytes.
        byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Trimmed again because the check above trimmed only for the emptiness test; the
                // log messages still show the address as configured.
                HttpURLConnection connection = (HttpURLConnection) new URL(address.trim()).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Closing the stream ends the body before getResponseCode, which waits for the
                // server's reply.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int status = connection.getResponseCode();
                // For example, 200 or 204 passes silently, while 404 or 500 logs a refusal with
                // that status.
                if (status < 200 || status >= 300) {
                    plugin.getLogger().warning("Event " + type + " was refused by " + address + ": HTTP " + status);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not send event " + type + " to " + address + ": " + e.getMessage());
            }
        });
    }
}
