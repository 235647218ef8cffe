/*
 * Lets an admin mark a cuboid with a named stick and turns it into a new KD registered with the
 * KothManager. startCreationFromGUI stores a pending name and hands out the wand; it can be
 * reached from a chat reply while the player's waitingForName flag is set. A left click records
 * the first corner and a right click the second. Once both exist, askForConfirmation checks them,
 * prints a summary with clickable confirm and cancel text, and a repeating task outlines the box
 * in particles. Typed words or the two commands then lead to confirmCreation or cancelCreation,
 * and both wipe every per-player map and take one wand away.
 */
package Milavo.zcrys;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class SL implements Listener {
    
    private final KothWars plugin;
    private final Map<UUID, Location> pos1 = new HashMap<>();
    private final Map<UUID, Location> pos2 = new HashMap<>();
    private final Map<UUID, String> pendingKothNames = new HashMap<>();
    /**
     * Set to true only at the end of askForConfirmation, and required by confirmCreation and
     * cancelCreation. This map and waitingForName are read from the async chat handler, which is
     * why they are concurrent maps.
     */
    private final Map<UUID, Boolean> waitingConfirmation = new ConcurrentHashMap<>();
    /**
     * Set through setWaitingForName; while true, the player's next non-empty chat line is taken as
     * the new KOTH name.
     */
    private final Map<UUID, Boolean> waitingForName = new ConcurrentHashMap<>();
    /**
     * Holds at most one timer per player, because startParticleDisplay cancels any earlier one
     * before it stores a new one.
     */
    private final Map<UUID, BukkitTask> particleTasks = new HashMap<>();
    
    public SL(KothWars plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Any other item falls through untouched, so ordinary clicks keep their normal effect.
        if (event.getItem() == null || event.getItem().getType() != Material.STICK || 
                !isSelectionWand(event.getItem())) {
            return;
        }
        
        // Without the permission the wand acts like a plain stick, and the event is left
        // uncancelled.
        if (!player.hasPermission("kothwars.admin")) {
            return;
        }
        
        // The event is cancelled before the block check, so clicking air with the wand only sends
        // the error message.
        event.setCancelled(true);
        if (event.getClickedBlock() == null) {
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-arguments"));
            return;
        }
        
        Location loc = event.getClickedBlock().getLocation();
        // The corners can be set in either order. Every later click on either side re-sends the
        // prompt and restarts the outline with the new corners.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            pos1.put(player.getUniqueId(), loc);
            player.sendMessage(plugin.getConfigManager().getFormattedMessage(
                    "pos1-set", "%location%", formatLocation(loc)));
            showPositionParticle(loc, Particle.VILLAGER_HAPPY);
            
            if (pos2.containsKey(player.getUniqueId())) {
                askForConfirmation(player);
                startParticleDisplay(player);
            }
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            pos2.put(player.getUniqueId(), loc);
            player.sendMessage(plugin.getConfigManager().getFormattedMessage(
                    "pos2-set", "%location%", formatLocation(loc)));
            showPositionParticle(loc, Particle.VILLAGER_HAPPY);
            
            if (pos1.containsKey(player.getUniqueId())) {
                askForConfirmation(player);
                startParticleDisplay(player);
            }
        }
    }
    
    @EventHandler
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        
        // The name prompt is checked before the confirmation prompt, so a player in both states
        // has their text read as a name.
        if (waitingForName.getOrDefault(id, false)) {
            event.setCancelled(true);
            String name = event.getMessage().trim();
            
            // The flag stays set, so the player can simply type another name.
            if (name.isEmpty()) {
                player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-arguments"));
                return;
            }
            
            // The inventory change and the name checks run on the server thread. The flag is only
            // cleared when that task runs.
            Bukkit.getScheduler().runTask(plugin, () -> {
                startCreationFromGUI(player, name);
                waitingForName.put(id, false);
            });
            return;
        }
        
        if (!waitingConfirmation.getOrDefault(id, false)) {
            return;
        }
        
        event.setCancelled(true);
        String msg = event.getMessage().trim();
        // The English and Spanish words are both accepted, in any case. The reply changes the
        // selection and the inventory, so it is handled on the server thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (msg.equalsIgnoreCase("confirm") || msg.equalsIgnoreCase("confirmar")) {
                confirmCreation(player);
            } else if (msg.equalsIgnoreCase("cancel") || msg.equalsIgnoreCase("cancelar")) {
                cancelCreation(player);
            } else {
                player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-arguments"));
            }
        });
    }
    
    /**
     * The timer starts at once and repeats every 10 ticks. It keeps the corner objects read here
     * and stops itself when the player leaves or clearSelections removes either corner.
     */
    private void startParticleDisplay(Player player) {
        UUID id = player.getUniqueId();
        stopParticleDisplay(id);
        Location p1 = pos1.get(id);
        Location p2 = pos2.get(id);
        
        if (p1 == null || p2 == null) return;
        // Corners in two worlds get no outline; askForConfirmation reports that case.
        if (!p1.getWorld().equals(p2.getWorld())) return;
        
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline() || !pos1.containsKey(id) || !pos2.containsKey(id)) {
                stopParticleDisplay(id);
                return;
            }
            displayKothBoundaries(p1, p2, player);
        }, 0L, 10L);
        
        particleTasks.put(id, task);
    }
    
    private void stopParticleDisplay(UUID playerId) {
        BukkitTask task = particleTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }
    
    /**
     * Draws four vertical edges plus the bottom and top rectangles. When a side is more than 5
     * blocks long, it also draws a vertical middle line on that side. For corners x 0..10 and z
     * 0..3, only the x test passes, and lines appear at x=5 on both z faces.
     */
    private void displayKothBoundaries(Location pos1, Location pos2, Player player) {
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        double spacing = 1.0;
        Particle.DustOptions dustOptions = new Particle.DustOptions(Color.fromRGB(0, 150, 255), 2);

        // With a step of 1 from a whole number, the last y drawn is maxY, the top block of the
        // box.
        for (double y = minY; y <= maxY + 0.5; y += spacing) {
            spawnParticle(player, minX, y, minZ, dustOptions);
            spawnParticle(player, maxX, y, minZ, dustOptions);
            spawnParticle(player, minX, y, maxZ, dustOptions);
            spawnParticle(player, maxX, y, maxZ, dustOptions);
        }

        for (double x = minX; x <= maxX; x += spacing) {
            spawnParticle(player, x, minY, minZ, dustOptions);
            spawnParticle(player, x, minY, maxZ, dustOptions);
        }
        for (double z = minZ; z <= maxZ; z += spacing) {
            spawnParticle(player, minX, minY, z, dustOptions);
            spawnParticle(player, maxX, minY, z, dustOptions);
        }

        for (double x = minX; x <= maxX; x += spacing) {
            spawnParticle(player, x, maxY, minZ, dustOptions);
            spawnParticle(player, x, maxY, maxZ, dustOptions);
        }
        for (double z = minZ; z <= maxZ; z += spacing) {
            spawnParticle(player, minX, maxY, z, dustOptions);
            spawnParticle(player, maxX, maxY, z, dustOptions);
        }

        if ((maxX - minX) > 5) {
            for (double y = minY; y <= maxY; y += spacing) {
                // This is integer division, so for x 0..7 the middle line sits at block 3.
                spawnParticle(player, (minX + maxX) / 2, y, minZ, dustOptions);
                spawnParticle(player, (minX + maxX) / 2, y, maxZ, dustOptions);
            }
        }
        
        if ((maxZ - minZ) > 5) {
            for (double y = minY; y <= maxY; y += spacing) {
                spawnParticle(player, minX, y, (minZ + maxZ) / 2, dustOptions);
                spawnParticle(player, maxX, y, (minZ + maxZ) / 2, dustOptions);
            }
        }
        
        showPositionParticle(pos1, Particle.FLAME);
        showPositionParticle(pos2, Particle.FLAME);
        
        // Dividing by 2.0 keeps the half block; for x 0..7 this gives 3.5 + 0.5 = 4.0. The END_ROD
        // burst is sent only to this player.
        Location center = new Location(
            player.getWorld(), 
            (minX + maxX) / 2.0 + 0.5, 
            (minY + maxY) / 2.0 + 0.5, 
            (minZ + maxZ) / 2.0 + 0.5
        );
        player.spawnParticle(Particle.END_ROD, center, 10, 0.5, 0.5, 0.5, 0);
    }
    
    private void spawnParticle(Player player, double x, double y, double z, Particle.DustOptions dustOptions) {
        // The +0.5 puts each dust point in the middle of its block, and the 0.1 spread keeps the
        // three particles close together.
        Location loc = new Location(player.getWorld(), x + 0.5, y + 0.5, z + 0.5);
        player.spawnParticle(Particle.REDSTONE, loc, 3, 0.1, 0.1, 0.1, 0, dustOptions);
    }
    
    /**
     * Uses the world's spawnParticle, so unlike the outline these markers are seen by every nearby
     * player. FLAME gets 15 particles that move at speed 0.05; other types get 10 still particles.
     */
    private void showPositionParticle(Location loc, Particle particle) {
        if (loc.getWorld() == null) return;
        // The clone matters because Location.add changes the object, and the stored corner would
        // move half a block on each call.
        Location center = loc.clone().add(0.5, 0.5, 0.5);
        if (particle == Particle.FLAME) {
            loc.getWorld().spawnParticle(particle, center, 15, 0.5, 0.5, 0.5, 0.05);
        } else {
            loc.getWorld().spawnParticle(particle, center, 10, 0.3, 0.3, 0.3, 0);
        }
    }
    
    /**
     * Two failures end the whole selection and remove the wand: corners in different worlds, or no
     * pending name. Otherwise it prints the summary and a clickable line that runs /koth
     * confirmcreate or /koth cancelcreate.
     */
    private void askForConfirmation(Player player) {
        UUID id = player.getUniqueId();
        Location p1 = pos1.get(id);
        Location p2 = pos2.get(id);
        
        if (p1 == null || p2 == null) return;
        
        if (!p1.getWorld().equals(p2.getWorld())) {
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("different-worlds"));
            clearSelections(id);
            removeSelectionWand(player);
            return;
        }
        
        String name = pendingKothNames.get(id);
        if (name == null) {
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-not-found"));
            clearSelections(id);
            removeSelectionWand(player);
            return;
        }
        
        player.sendMessage(plugin.getConfigManager().getFormattedMessage(
                "selection-complete", 
                "%world%", p1.getWorld().getName(),
                "%pos1%", formatLocation(p1),
                "%pos2%", formatLocation(p2),
                "%volume%", String.valueOf(calculateVolume(p1, p2))));
        
        TextComponent confirm = new TextComponent(plugin.getConfigManager().getFormattedMessage("gui-item-confirm"));
        confirm.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/koth confirmcreate"));
        confirm.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(plugin.getConfigManager().getFormattedMessage("gui-hover-confirm")).create()));
        
        TextComponent cancel = new TextComponent(plugin.getConfigManager().getFormattedMessage("gui-item-cancel"));
        cancel.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/koth cancelcreate"));
        cancel.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(plugin.getConfigManager().getFormattedMessage("gui-hover-cancel")).create()));
        
        TextComponent message = new TextComponent();
        message.addExtra(confirm);
        message.addExtra(new TextComponent(ChatColor.GRAY + " | "));
        message.addExtra(cancel);
        
        player.spigot().sendMessage(message);
        // The flag is set only after the prompt is sent, so confirm and cancel are refused until
        // the player has seen it.
        waitingConfirmation.put(id, true);
    }
    
    public void confirmCreation(Player player) {
        UUID id = player.getUniqueId();
        // Confirm is refused unless askForConfirmation has set the flag for this player.
        if (!waitingConfirmation.getOrDefault(id, false)) {
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-arguments"));
            return;
        }
        
        Location p1 = pos1.get(id);
        Location p2 = pos2.get(id);
        String name = pendingKothNames.get(id);
        
        if (p1 == null || p2 == null || name == null) {
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-not-found"));
            clearSelections(id);
            removeSelectionWand(player);
            return;
        }
        
        // The name is checked again here, since another KOTH may have taken it after
        // startCreationFromGUI.
        if (plugin.getKothManager().getKoth(name) != null) {
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-already-exists"));
            clearSelections(id);
            removeSelectionWand(player);
            return;
        }
        
        // The task uses the local p1, p2 and name, so the clearSelections call below, which runs
        // before it, does not affect the data it builds from.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The new KOTH takes the configured default capture time.
            KD newKoth = new KD(name, p1, p2, plugin.getConfigManager().getDefaultCaptureTime());
            plugin.getKothManager().addKoth(newKoth);
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-created", "%name%", name));
        });
        
        clearSelections(id);
        removeSelectionWand(player);
    }
    
    public void cancelCreation(Player player) {
        UUID id = player.getUniqueId();
        if (!waitingConfirmation.getOrDefault(id, false)) {
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-arguments"));
            return;
        }
        
        clearSelections(id);
        removeSelectionWand(player);
        player.sendMessage(plugin.getConfigManager().getFormattedMessage("selection-cancelled"));
    }
    
    /**
     * Both checks happen before any state is stored, so a refused call leaves no pending name and
     * gives no wand.
     */
    public void startCreationFromGUI(Player player, String name) {
        if (!player.hasPermission("kothwars.admin")) {
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("no-permission"));
            return;
        }
        
        if (plugin.getKothManager().getKoth(name) != null) {
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-already-exists"));
            return;
        }
        
        setOriginalKothName(player.getUniqueId(), name);
        // The wand is later recognised only by the display name test in isSelectionWand.
        player.getInventory().addItem(KothWars.SELECTION_WAND);
        player.sendMessage(plugin.getConfigManager().getFormattedMessage("selection-started", "%name%", name));
        player.sendMessage(plugin.getConfigManager().getFormattedMessage("selection-instructions"));
    }
    
    public void setOriginalKothName(UUID id, String name) {
        pendingKothNames.put(id, name);
    }
    
    public void setWaitingForName(UUID id, boolean waiting) {
        waitingForName.put(id, waiting);
    }
    
    private void removeSelectionWand(Player player) {
        // The loop stops at the first matching stack it finds and passes that stack to
        // Inventory.remove.
        for (ItemStack item : player.getInventory().getContents()) {
            if (isSelectionWand(item)) {
                player.getInventory().remove(item);
                break;
            }
        }
    }
    
    private boolean isSelectionWand(ItemStack item) {
        // A null item, a non-stick, or an item without meta is never a wand.
        if (item == null || item.getType() != Material.STICK || !item.hasItemMeta()) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        // The name must match exactly, colour code included, so a renamed or recoloured stick does
        // not count.
        return meta.hasDisplayName() && 
               meta.getDisplayName().equals(ChatColor.GOLD + "KOTH Selection Wand");
    }
    
    private String formatLocation(Location loc) {
        return loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
    }
    
    private long calculateVolume(Location p1, Location p2) {
        // Block counts are inclusive on each axis; corners (0,64,0) and (2,65,3) give 3 × 2 × 4 =
        // 24. The cast applies to the first factor, so the rest of the multiplication is done in
        // long.
        return (long) (Math.abs(p1.getBlockX() - p2.getBlockX()) + 1) *
               (Math.abs(p1.getBlockY() - p2.getBlockY()) + 1) *
               (Math.abs(p1.getBlockZ() - p2.getBlockZ()) + 1);
    }
    
    /**
     * This resets every per-player entry, both prompt flags included, and cancels the outline
     * timer. A later prompt therefore starts from nothing.
     */
    private void clearSelections(UUID id) {
        pos1.remove(id);
        pos2.remove(id);
        pendingKothNames.remove(id);
        waitingConfirmation.remove(id);
        waitingForName.remove(id);
        stopParticleDisplay(id);
    }
}
