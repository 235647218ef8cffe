/*
 * Bukkit listener that passes each joining player to UP.checkForUpdate and watches quits and
 * teleports to clear KOTH captures. On quit, every active KD whose current capturer is the leaving
 * player has its capture reset. On teleport, the reset happens only when the player is that KD's
 * capturer and the move goes from inside its zone to outside it. A location counts as inside a
 * zone when its world name matches the KD's world name and its block coordinates pass the
 * inclusive box test in isPlayerInKothArea.
 */
package Milavo.zcrys;

import Milavo.zcrys.up.UP;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PL implements Listener {

    /**
     * Gives access to the KOTH manager that every handler loops over, and is passed to the update
     * check on join.
     */
    private final KothWars plugin;

    public PL(KothWars plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UP.checkForUpdate(plugin, player);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Skip moves that stay within the same block.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() &&
                event.getFrom().getBlockY() == event.getTo().getBlockY() &&
                event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            // Moves that stay in one block end here before any KD is examined. Examples are pure
            // head turns, or walking from x=10.2 to x=10.8, since both round down to block 10.
            return;
        }

        Player player = event.getPlayer();

        // Iterate over active KOTHs
        for (KD koth : plugin.getKothManager().getAllKoths().values()) {
            // Inactive KDs are ignored, so zones that are not running cost only this test.
            if (!koth.isActive()) continue;

            // Case 1: Player was inside the KOTH zone.
            boolean wasInside = koth.isPlayerInside(player) && player.getWorld().getName().equals(koth.getWorldName())
                  && event.getFrom().getWorld().getName().equals(koth.getWorldName());

            // Case 2: Player will be inside the KOTH zone (using To location).
            boolean isInside = event.getTo().getWorld().getName().equals(koth.getWorldName()) &&
                  isPlayerInKothArea(event.getTo().getBlockX(), event.getTo().getBlockY(), event.getTo().getBlockZ(), koth);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // If the player was capturing a KOTH, reset the capture.
        for (KD koth : plugin.getKothManager().getAllKoths().values()) {
            // The equals call is made on the player's UUID, so a KD with no current capturer just
            // compares false and is left alone.
            if (koth.isActive() && player.getUniqueId().equals(koth.getCurrentCapturer())) {
                koth.resetCapture();
            }
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // A cancelled teleport leaves the player where they were, so capture state is not touched.
        if (event.isCancelled()) return;

        Player player = event.getPlayer();

        // Process teleport as a leave event
        for (KD koth : plugin.getKothManager().getAllKoths().values()) {
            if (!koth.isActive()) continue;

            // The world name is checked before the box test because the same coordinates in
            // another world could fall inside the box.
            boolean wasInside = event.getFrom().getWorld().getName().equals(koth.getWorldName()) &&
                  isPlayerInKothArea(event.getFrom().getBlockX(), event.getFrom().getBlockY(), event.getFrom().getBlockZ(), koth);

            boolean willBeInside = event.getTo().getWorld().getName().equals(koth.getWorldName()) &&
                  isPlayerInKothArea(event.getTo().getBlockX(), event.getTo().getBlockY(), event.getTo().getBlockZ(), koth);

            // Only the inside-to-outside case resets. Teleports that stay within the zone, enter
            // it, or happen entirely outside it change nothing.
            if (wasInside && !willBeInside) {
                // Player is leaving the zone by teleport.

                // Only reset if the player leaving was the ACTIVE capturer.
                if (player.getUniqueId().equals(koth.getCurrentCapturer())) {
                    koth.resetCapture();
                }
            }
        }
    }

    /**
     * Every bound is inclusive: with minX 0 and maxX 10, x=10 is inside and x=11 is not. If a min
     * is greater than its max, no coordinate can match on that axis.
     */
    private boolean isPlayerInKothArea(int x, int y, int z, KD koth) {
        return x >= koth.getMinX() && x <= koth.getMaxX() &&
              y >= koth.getMinY() && y <= koth.getMaxY() &&
              z >= koth.getMinZ() && z <= koth.getMaxZ();
    }
}
