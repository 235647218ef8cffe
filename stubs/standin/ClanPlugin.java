// Stand-in for a clan plug-in: a "uclans" PlaceholderAPI expansion that answers tag_nocolor
// with the tag the console's clan line gave a player.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ClanPlugin extends JavaPlugin {
    private final Map<String, String> tags = new ConcurrentHashMap<>();
    private final PlaceholderExpansion expansion = new PlaceholderExpansion() {
        @Override
        public String getIdentifier() { return "uclans"; }

        @Override
        public String getAuthor() { return "stand-in"; }

        @Override
        public String getVersion() { return getDescription().getVersion(); }

        @Override
        public String onPlaceholderRequest(Player player, String params) {
            if (player == null || !params.equals("tag_nocolor")) {
                return null;
            }
            return tags.getOrDefault(player.getName().toLowerCase(), "");
        }
    };

    public void setTag(String player, String tag) {
        tags.put(player.toLowerCase(), tag);
    }

    @Override
    public void onEnable() {
        expansion.register();
    }

    @Override
    public void onDisable() {
        expansion.unregister();
    }
}
