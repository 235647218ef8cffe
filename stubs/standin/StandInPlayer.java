// Stand-in server: a player. What reaches them is kept and printed as "[name] text".
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    /**
     * The inventory has 36 slots, with no armour or off-hand slots; a real player inventory's
     * getSize is 41.
     */
    private final StandInInventory inventory = new StandInInventory(36, "Inventory", null);
    private final InventoryView craftingView;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Map<Particle, Integer> particles = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private volatile boolean online;
    private volatile Location location;
    private InventoryView openView;
    private String title = "";
    private String actionBar = "";
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            receive(render(component), true);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : components) {
                text.append(render(component));
            }
            if (position != ChatMessageType.ACTION_BAR) {
                receive(text.toString(), true);
            } else if (!text.toString().equals(actionBar)) {
                actionBar = text.toString();
                server.print("[" + name + "] action bar: " + actionBar);
            }
        }
    };

    public StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        // This is the name-based UUID that an offline-mode server gives; in online mode a player
        // keeps their account's UUID instead.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.location = location;
        this.craftingView = new InventoryView(new StandInInventory(5, "Crafting", null), inventory, this, "Crafting");
    }

    /** Text and clickable parts: a part that runs a command shows it in brackets. */
    private static String render(BaseComponent component) {
        StringBuilder text = new StringBuilder();
        if (component instanceof TextComponent) {
            text.append(((TextComponent) component).getText());
        }
        if (component.getClickEvent() != null) {
            text.append(" [").append(component.getClickEvent().getValue()).append("]");
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                text.append(render(extra));
            }
        }
        return text.toString();
    }

    void receive(String message, boolean print) {
        for (String line : message.split("\n")) {
            String plain = ChatColor.stripColor(line);
            messages.add(plain);
            if (print) {
                server.print("[" + name + "] " + plain);
            }
        }
    }

    public List<String> getMessages() { return messages; }

    public List<String> getSounds() { return sounds; }

    public Map<Particle, Integer> getParticles() { return particles; }

    public String getTitle() { return title; }

    public String getActionBar() { return actionBar; }

    public Map<PotionEffectType, PotionEffect> getEffects() { return effects; }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    void setOnline(boolean online) { this.online = online; }

    public void setLocation(Location location) { this.location = location; }

    @Override
    public void sendMessage(String message) { receive(message, true); }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isOp() { return server.isOp(name); }

    @Override
    public boolean hasPermission(String permission) {
        // Child permissions are not expanded: a node set true here grants only itself, whereas
        // Bukkit's permissible also grants the children of a registered permission.
        Boolean explicit = permissions.get(permission);
        return explicit != null ? explicit : server.defaultPermission(permission, isOp());
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public synchronized InventoryView openInventory(Inventory menu) {
        // No InventoryCloseEvent or InventoryOpenEvent is called here, unlike CraftBukkit, which
        // calls both and returns null when the open is cancelled.
        returnCursor();
        openView = new InventoryView(menu, inventory, this, ((StandInInventory) menu).getTitle());
        server.print("[" + name + "] menu: " + ChatColor.stripColor(openView.getTitle()));
        return openView;
    }

    @Override
    public synchronized InventoryView getOpenInventory() { return openView != null ? openView : craftingView; }

    /** The open menu, or null when none is open. */
    public synchronized InventoryView getOpenMenu() { return openView; }

    @Override
    public synchronized void closeInventory() {
        returnCursor();
        openView = null;
    }

    private void returnCursor() {
        if (openView != null && openView.getCursor() != null) {
            // Whatever does not fit in the inventory is discarded here; in the game a cursor item
            // is never lost on close but dropped when it has no room.
            inventory.addItem(openView.getCursor());
            openView.setCursor(null);
        }
    }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.name());
        server.print("[" + name + "] sound: " + sound.name());
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        playSound(location, sound, volume, pitch);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        this.title = ChatColor.stripColor(title) + " / " + ChatColor.stripColor(subtitle);
        server.print("[" + name + "] title: " + this.title);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle, count, Integer::sum);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        // Only REDSTONE's data is checked here; Bukkit checks any particle's data against its
        // getDataType and throws on a mismatch.
        if (particle == Particle.REDSTONE && !(data instanceof Particle.DustOptions)) {
            throw new IllegalArgumentException("REDSTONE needs DustOptions");
        }
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    @Override
    public Spigot spigot() { return spigot; }

    /** What the player sees, line by line, for the console's look. */
    public synchronized List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("location: " + location);
        if (openView != null) {
            lines.add("menu: " + ChatColor.stripColor(openView.getTitle()));
            Inventory top = openView.getTopInventory();
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (top.getItem(slot) != null) {
                    lines.add("  " + slot + ": " + describe(top.getItem(slot)));
                }
            }
            if (openView.getCursor() != null) {
                lines.add("cursor: " + describe(openView.getCursor()));
            }
        }
        for (StandInBossBar bar : server.getBossBars()) {
            if (bar.isVisible() && bar.getPlayers().contains(this)) {
                lines.add("boss bar: " + ChatColor.stripColor(bar.getTitle()) + " (" + bar.getColor() + ", "
                        + Math.round(bar.getProgress() * 100) + "%)");
            }
        }
        lines.add("action bar: " + actionBar);
        lines.add("title: " + title);
        lines.add("effects: " + effects.keySet());
        lines.add("particles seen: " + new LinkedHashMap<>(particles));
        lines.add("inventory (held slot " + inventory.getHeldItemSlot() + "):");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                lines.add("  " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
        return lines;
    }

    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            if (item.getItemMeta().hasDisplayName()) {
                text.append(" \"").append(ChatColor.stripColor(item.getItemMeta().getDisplayName())).append("\"");
            }
            if (item.getItemMeta().hasLore()) {
                List<String> lore = new ArrayList<>();
                item.getItemMeta().getLore().forEach(l -> lore.add(ChatColor.stripColor(l)));
                text.append(" lore: ").append(String.join(" | ", lore));
            }
        }
        return text.toString();
    }

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }
}
