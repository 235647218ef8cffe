/*
 * Gives a player a burst of feedback when they type a command that does not exist: a red boss bar,
 * two lightning sounds, a title naming a help command, a chat line and particles above their head.
 * The boss bar is animated by a repeating task owned by the plugin that loaded this class. That
 * task hides the bar from everyone and cancels itself once its counter reaches 100. The
 * one-argument overload passes a default help command to the two-argument version.
 */
package Milavo.zcrys.unknown;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class UN {

    public static void showUnknownCommandEffects(Player player, String correctCommand) {
        BossBar bossBar = Bukkit.createBossBar(
                ChatColor.RED + "⚠ " + ChatColor.YELLOW + "Unknown command" + ChatColor.RED + " ⚠",
                BarColor.RED,
                BarStyle.SOLID
        );
        // The bar starts full so the drain near the end of the animation has something to shrink.
        bossBar.setProgress(1.0);
        bossBar.addPlayer(player);

        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, SoundCategory.MASTER, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, SoundCategory.MASTER, 0.7f, 1.0f);

        player.sendTitle(
                ChatColor.RED.toString() + ChatColor.BOLD + "UNKNOWN COMMAND",
                ChatColor.YELLOW + "Use " + ChatColor.GOLD + correctCommand + ChatColor.YELLOW + " for help",
                10, 40, 20
        );
        player.sendMessage(ChatColor.RED + "⚠ " + ChatColor.YELLOW + "The command you entered does not exist");

        // Blinks the boss bar for 100 ticks and drains it during the last 39
        new BukkitRunnable() {
            // Drained by 0.02 on each of the 39 ticks after tick 60, the bar ends at about 0.22.
            // The Math.max floor keeps the value from going below 0.
            double progress = 1.0;
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 100) { 
                    bossBar.removeAll();
                    cancel();
                    return;
                }
                // Flips happen at ticks 0, 10 and so on up to 90, so the starting red turns yellow
                // on the first run.
                if (ticks % 10 == 0) {
                    bossBar.setColor(bossBar.getColor() == BarColor.RED ? BarColor.YELLOW : BarColor.RED);
                }
                if (ticks > 60) progress -= 0.02;
                bossBar.setProgress(Math.max(0, progress));
                ticks++;
            }
        }.runTaskTimer(getPlugin(), 0L, 1L);

        // Particle errors are swallowed, so a failure here cannot undo the bar, sounds or messages
        // already sent.
        try {
            World world = player.getWorld();
            Location loc = player.getLocation().add(0, 2, 0);
            world.spawnParticle(Particle.CLOUD, loc, 30, 1, 1, 1, 0.1);
            world.spawnParticle(Particle.FLAME, loc, 15, 0.5, 0.5, 0.5, 0.05);
        } catch (Exception ignored) {
        }
    }

    public static void showUnknownCommandEffects(Player player) {
        showUnknownCommandEffects(player, "/koth help");
    }

    /**
     * The scheduler needs an owning plugin; this looks up the plugin whose jar provides UN.
     */
    private static JavaPlugin getPlugin() {
        return JavaPlugin.getProvidingPlugin(UN.class);
    }
}
