/*
 * Shows each active KD's capture progress to players in its world, either as a Bukkit boss bar or
 * as a repeating action-bar message. createOrUpdateDisplay first tears down whatever display a
 * koth already has, keyed by its lowercase name, and then builds a fresh one of the requested
 * type. After that, updateDisplay refreshes boss bars in place, while each action-bar timer
 * re-renders its own text every 10 ticks and cancels itself once the koth is inactive or has no
 * capturer. Four concurrent maps hold the live state: bars, timer tasks, frame counters and
 * boss-bar viewers. The per-koth display settings live in the CM config.
 */
package Milavo.zcrys.Boss;

import Milavo.zcrys.CM;
import Milavo.zcrys.KD;
import Milavo.zcrys.KothWars;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class Boss {

    private final CM configManager;
    private final KothWars plugin;
    /**
     * Keyed by lowercase koth name, so each koth has at most one bar; createOrUpdateDisplay
     * removes the old one before making another.
     */
    private final Map<String, BossBar> activeBossBars;
    /**
     * Maps a viewer's UUID to the koth whose bar they were added to. A player added to two koths'
     * bars keeps only the later assignment. Entries for a koth are pruned when its bar is removed.
     */
    private final Map<UUID, String> playerBossBarAssignments;
    /**
     * Holds the running action-bar timer of each koth that uses an action-bar display type, keyed
     * by lowercase name.
     */
    private final Map<String, BukkitTask> actionBarTasks;
    /**
     * Per-koth tick counter, raised once per timer run; the frame helpers divide it to choose
     * animation frames.
     */
    private final Map<String, Long> animationCounters;

    private static final long ACTION_BAR_UPDATE_INTERVAL = 10L; // 0.5 segundos

    public enum DisplayType {
        BOSSBAR_NORMAL("bossbar_normal", "Normal BossBar"),
        ACTIONBAR_ANIMATED("actionbar_animated", "Animated ActionBar"),
        ACTIONBAR_STYLED("actionbar_styled", "Styled ActionBar");

        private final String configKey;
        private final String displayName;

        DisplayType(String configKey, String displayName) {
            this.configKey = configKey;
            this.displayName = displayName;
        }

        public String getConfigKey() { return configKey; }
        public String getDisplayName() { return displayName; }

        /**
         * Matches the config key case-insensitively. Unknown text, including null
         * (equalsIgnoreCase(null) is false), falls back to BOSSBAR_NORMAL.
         */
        public static DisplayType fromString(String text) {
            for (DisplayType type : values()) {
                if (type.configKey.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return BOSSBAR_NORMAL;
        }
    }

    public Boss(CM configManager, KothWars plugin) {
        this.configManager = configManager;
        this.plugin = plugin;
        this.activeBossBars = new ConcurrentHashMap<>();
        this.playerBossBarAssignments = new ConcurrentHashMap<>();
        this.actionBarTasks = new ConcurrentHashMap<>();
        this.animationCounters = new ConcurrentHashMap<>();
    }

    /**
     * Both removals run no matter which type is requested, so switching between a boss bar and an
     * action bar never leaves the old display behind. If the koth is inactive or uncaptured,
     * nothing new is shown.
     */
    public void createOrUpdateDisplay(KD koth, DisplayType type) {
        String kothName = koth.getName().toLowerCase();
        removeBossBar(kothName);
        stopActionBar(kothName);

        if (!koth.isActive() || koth.getCurrentCapturer() == null) {
            return;
        }

        switch (type) {
            case BOSSBAR_NORMAL:
                createBossBar(koth);
                break;
            case ACTIONBAR_ANIMATED:
                startAnimatedActionBar(koth);
                break;
            case ACTIONBAR_STYLED:
                startStyledActionBar(koth);
                break;
            default:
                createBossBar(koth);
                break;
        }
    }

    private void createBossBar(KD koth) {
        String kothName = koth.getName().toLowerCase();
        String title = formatBossBarTitle(koth);
        // The bar starts green; updateDisplay later recolours it by progress tier.
        BossBar bossBar = Bukkit.createBossBar(title, BarColor.GREEN, BarStyle.SOLID);

        // setProgress only accepts 0..1, so the percentage is scaled and clamped: 130 becomes 1.0
        // and -5 becomes 0.0.
        double progress = Math.max(0.0, Math.min(1.0, koth.getProgressPercentage() / 100.0));
        bossBar.setProgress(progress);

        // Viewers are chosen only here, from the players in the koth's world at creation time.
        // updateDisplay never adds viewers, so later arrivals see the bar only after the next
        // createOrUpdateDisplay.
        if (koth.getWorld() != null) {
            for (Player player : koth.getWorld().getPlayers()) {
                if (shouldShowDisplayToPlayer(player, koth)) {
                    bossBar.addPlayer(player);
                    playerBossBarAssignments.put(player.getUniqueId(), kothName);
                }
            }
        }

        bossBar.setVisible(true);
        activeBossBars.put(kothName, bossBar);
    }

    private void startAnimatedActionBar(KD koth) {
        String kothName = koth.getName().toLowerCase();
        // The counter is reset so the animation restarts; the first run renders with counter 1.
        animationCounters.put(kothName, 0L);

        // Runs on the main thread with no initial delay, repeating every
        // ACTION_BAR_UPDATE_INTERVAL ticks for as long as the task is kept in actionBarTasks.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The timer stops itself through stopActionBar, which cancels this very task and drops
            // the koth's counter.
            if (!koth.isActive() || koth.getCurrentCapturer() == null) {
                stopActionBar(kothName);
                return;
            }

            long counter = animationCounters.getOrDefault(kothName, 0L) + 1;
            animationCounters.put(kothName, counter);

            // Viewers are re-filtered on every run, so unlike the boss bar, players who enter
            // range start seeing the text and players who leave stop.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (shouldShowDisplayToPlayer(player, koth)) {
                    String actionBarText = createAnimatedActionBar(koth, counter);
                    sendActionBar(player, actionBarText);
                }
            }
        }, 0L, ACTION_BAR_UPDATE_INTERVAL);

        actionBarTasks.put(kothName, task);
    }

    /**
     * Same lifecycle as the animated timer; only the text builder differs.
     */
    private void startStyledActionBar(KD koth) {
        String kothName = koth.getName().toLowerCase();
        animationCounters.put(kothName, 0L);

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!koth.isActive() || koth.getCurrentCapturer() == null) {
                stopActionBar(kothName);
                return;
            }

            long counter = animationCounters.getOrDefault(kothName, 0L) + 1;
            animationCounters.put(kothName, counter);

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (shouldShowDisplayToPlayer(player, koth)) {
                    String actionBarText = createStyledActionBar(koth, counter);
                    sendActionBar(player, actionBarText);
                }
            }
        }, 0L, ACTION_BAR_UPDATE_INTERVAL);

        actionBarTasks.put(kothName, task);
    }

    /**
     * Builds the text from a spinning glyph, the capturer's name ("Nobody" when no Player object
     * is returned), the capturing word, and the koth name coloured by the accent tier. It ends
     * with the percentage and the seconds left.
     */
    private String createAnimatedActionBar(KD koth, long counter) {
        int progress = koth.getProgressPercentage();
        int remaining = koth.getRemainingTime();
        String capturer = koth.getCurrentCapturerPlayer() != null ?
                koth.getCurrentCapturerPlayer().getName() : "Nobody";

        String loadingIndicator = getLoadingIndicator(counter);
        String capturingMsg = configManager.getMessage("actionbar-animated-capturing");

        // CM.getMessage signals a missing key by returning MESSAGE_NOT_FOUND plus the key; that
        // exact string is replaced with the literal word.
        if (capturingMsg.equals(CM.MESSAGE_NOT_FOUND + "actionbar-animated-capturing")) {
            capturingMsg = "capturing";
        } else {
            capturingMsg = CM.translateHexColors(capturingMsg);
        }

        // The %% gives a literal percent sign; with progress 40 and 12 seconds left, the tail
        // reads "[40%] (12s)".
        return String.format("§7%s §b%s%s §7%s %s%s §7§8[§f%d%%§8] §7(%ds)",
                loadingIndicator,
                "§b", capturer,
                capturingMsg,
                getProgressAccentColor(progress), koth.getName(),
                progress,
                remaining);
    }

    /**
     * Picks one of four formats by progress tier: below 25, 25–49, 50–74, and 75 or more. All four
     * messages are fetched on every call, and unlike the animated builder there is no fallback
     * when a key is missing.
     */
    private String createStyledActionBar(KD koth, long counter) {
        int progress = koth.getProgressPercentage();
        int remaining = koth.getRemainingTime();
        String capturer = koth.getCurrentCapturerPlayer() != null ?
                koth.getCurrentCapturerPlayer().getName() : "Nobody";

        String progressIcon = getProgressIcon(progress, counter);
        String progressBar = createStyledProgressBar(progress);

        String capturingMsg = CM.translateHexColors(configManager.getMessage("actionbar-styled-capturing"));
        String dominatingMsg = CM.translateHexColors(configManager.getMessage("actionbar-styled-dominating"));
        String conqueringMsg = CM.translateHexColors(configManager.getMessage("actionbar-styled-conquering"));
        String almostCapturedMsg = CM.translateHexColors(configManager.getMessage("actionbar-styled-almost-captured"));

        // Example: progress 60 fails this check and the next one, so the green "conquering" format
        // is used.
        if (progress < 25) {
            return String.format("§c%s §f%s §7%s §c%s §8▸ %s §7▸ §c%ds",
                    progressIcon,
                    capturer,
                    capturingMsg,
                    koth.getName(),
                    progressBar,
                    remaining);
        } else if (progress < 50) {
            return String.format("§6%s §f%s §7%s §6%s §8▸ %s §7▸ §6%ds",
                    progressIcon,
                    capturer,
                    dominatingMsg,
                    koth.getName(),
                    progressBar,
                    remaining);
        } else if (progress < 75) {
            return String.format("§a%s §f%s §7%s §a%s §8▸ %s §7▸ §a%ds",
                    progressIcon,
                    capturer,
                    conqueringMsg,
                    koth.getName(),
                    progressBar,
                    remaining);
        } else {
            return String.format("§d%s §f%s §7§l%s §d%s §8▸ %s §7▸ §d%ds",
                    progressIcon,
                    capturer,
                    almostCapturedMsg,
                    koth.getName(),
                    progressBar,
                    remaining);
        }
    }

    /**
     * Any exception from sending is swallowed, so one player's failure does not stop the loop that
     * sends to the rest.
     */
    private void sendActionBar(Player player, String message) {
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(message));
        } catch (Exception e) {
        }
    }

    private String getLoadingIndicator(long counter) {
        // Each frame lasts two counter steps (one second at a 10-tick period): counters 0–1 give
        // frame 0, 2–3 frame 1, 4–5 frame 2, 6–7 frame 3, and 8 wraps back to frame 0.
        int frame = (int)((counter / 2) % 4);
        switch (frame) {
            case 0: return "§b▊";
            case 1: return "§b▌";
            case 2: return "§b▎";
            case 3: return "§b▏";
            default: return "§b▊";
        }
    }

    private String getProgressIcon(int progress, long counter) {
        // The icon alternates between two shades every three counter steps, so each shade lasts
        // 1.5 seconds.
        int frame = (int)((counter / 3) % 2);

        if (progress < 25) {
            return frame == 0 ? "§c⚔" : "§4⚔";
        } else if (progress < 50) {
            return frame == 0 ? "§6⚔" : "§e⚔";
        } else if (progress < 75) {
            return frame == 0 ? "§a⚔" : "§2⚔";
        } else {
            return frame == 0 ? "§d⚡" : "§5⚡";
        }
    }

    private String createStyledProgressBar(int progress) {
        final int barLength = 12;
        // Fill is truncated: 40% gives 0.4 × 12 = 4.8, so 4 filled cells. Values above 100 still
        // draw only 12 cells because the loop stops at barLength. A negative value like -5 gives
        // -0.6, which truncates to 0 filled.
        int filledBars = (int)((progress / 100.0) * barLength);

        StringBuilder bar = new StringBuilder();

        String mainColor = getProgressMainColor(progress);

        bar.append("§8[");

        for (int i = 0; i < barLength; i++) {
            if (i < filledBars) {
                bar.append(mainColor).append("■");
            } else {
                bar.append("§7□");
            }
        }

        bar.append("§8]");
        return bar.toString();
    }

    /**
     * Colour for filled cells, chosen from the highest threshold the progress meets.
     */
    private String getProgressMainColor(int progress) {
        if (progress >= 75) return "§c";
        if (progress >= 50) return "§6";
        if (progress >= 25) return "§a";
        return "§b";
    }

    /**
     * Darker or brighter companion colours for the koth name in the animated format, using the
     * same thresholds.
     */
    private String getProgressAccentColor(int progress) {
        if (progress >= 75) return "§4";
        if (progress >= 50) return "§e";
        if (progress >= 25) return "§2";
        return "§3";
    }

    /**
     * Only refreshes a boss bar, and only when the configured type is still bossbar_normal and a
     * bar exists. Action-bar timers redraw themselves and need no call here.
     */
    public void updateDisplay(KD koth) {
        String kothName = koth.getName().toLowerCase();
        DisplayType type = getDisplayTypeForKoth(kothName);

        if (type == DisplayType.BOSSBAR_NORMAL) {
            BossBar bossBar = activeBossBars.get(kothName);
            if (bossBar != null) {
                // Ends the bar when the capture ends, rather than leaving a stale title on screen.
                if (!koth.isActive() || koth.getCurrentCapturer() == null) {
                    removeBossBar(kothName);
                    return;
                }

                bossBar.setTitle(formatBossBarTitle(koth));

                double progress = Math.max(0.0, Math.min(1.0, koth.getProgressPercentage() / 100.0));
                bossBar.setProgress(progress);
                // Recolours by tier: 80% gives red, 30% gives green.
                bossBar.setColor(getProgressColor(koth.getProgressPercentage()));
            }
        }
    }

    /**
     * Lowercases the name so any casing finds the entry; a name with no task just clears its
     * counter.
     */
    public void stopActionBar(String kothName) {
        String lowerName = kothName.toLowerCase();
        BukkitTask task = actionBarTasks.remove(lowerName);
        if (task != null) {
            task.cancel();
        }
        animationCounters.remove(lowerName);
    }

    public void removeBossBar(String kothName) {
        String lowerName = kothName.toLowerCase();
        BossBar bossBar = activeBossBars.remove(lowerName);
        if (bossBar != null) {
            // Viewers are detached before hiding, and assignments are pruned only when a bar
            // actually existed.
            bossBar.removeAll();
            bossBar.setVisible(false);
            playerBossBarAssignments.entrySet().removeIf(entry -> entry.getValue().equals(lowerName));
        }
    }

    public void removeAllDisplays() {
        // Iterates over copies of the key sets because removeBossBar and stopActionBar remove
        // entries from these same maps.
        for (String kothName : new HashMap<>(activeBossBars).keySet()) {
            removeBossBar(kothName);
        }
        for (String kothName : new HashMap<>(actionBarTasks).keySet()) {
            stopActionBar(kothName);
        }
        // Clears any counter left without a matching task.
        animationCounters.clear();
    }

    private boolean shouldShowDisplayToPlayer(Player player, KD koth) {
        // Only players in the koth's world qualify, compared by world name.
        if (!player.getWorld().getName().equals(koth.getWorldName())) {
            return false;
        }

        // The distance limit applies only when bossbar.max-distance exists and is positive;
        // otherwise the whole world sees the display. The limit also applies to action bars.
        if (configManager.getConfig().contains("bossbar.max-distance")) {
            double maxDistance = configManager.getConfig().getDouble("bossbar.max-distance", -1);
            if (maxDistance > 0) {
                return koth.getDistanceToPlayer(player) <= maxDistance;
            }
        }

        return true;
    }

    private String formatBossBarTitle(KD koth) {
        String capturerName = "Nobody";
        Player capturer = null;

        // The name is resolved only when there is a capturer and a Player object is returned for
        // it; otherwise "Nobody" stays.
        if (koth.getCurrentCapturer() != null) {
            capturer = koth.getCurrentCapturerPlayer();
            if (capturer != null) {
                capturerName = capturer.getName();
            }
        }

        String template = configManager.getMessage("bossbar-title");
        if (template.equals(CM.MESSAGE_NOT_FOUND + "bossbar-title")) {
            template = "§6%capturer% §7capturing §e%koth_name% §7- §f%progress%% §7(§c%remaining_time%s§7)";
        }

        // Tokens are replaced literally. In the default template, "%progress%%" with progress 40
        // becomes "40%".
        String formatted = template
                .replace("%capturer%", capturerName)
                .replace("%koth_name%", koth.getName())
                .replace("%progress%", String.valueOf(koth.getProgressPercentage()))
                .replace("%remaining_time%", String.valueOf(koth.getRemainingTime()));

        // PlaceholderAPI runs after the built-in tokens are consumed, only when a capturer Player
        // exists and the plugin reports a placeholder handler.
        if (capturer != null && plugin.getPlaceholderHandler() != null) {
            formatted = PlaceholderAPI.setPlaceholders(capturer, formatted);
        }

        // Colour translation comes last, so colour codes from the template and from PlaceholderAPI
        // output are both converted.
        return CM.translateHexColors(formatted);
    }

    private BarColor getProgressColor(int progress) {
        if (progress >= 75) return BarColor.RED;
        if (progress >= 50) return BarColor.YELLOW;
        if (progress >= 25) return BarColor.GREEN;
        return BarColor.BLUE;
    }

    public DisplayType getDisplayTypeForKoth(String kothName) {
        // Reads koths.<lowercase name>.display-type, defaulting to the boss bar.
        String typeStr = configManager.getConfig().getString("koths." + kothName.toLowerCase() + ".display-type", "bossbar_normal");
        return DisplayType.fromString(typeStr);
    }

    public void setDisplayTypeForKoth(String kothName, DisplayType type) {
        // Writes the key only; an existing display keeps its type until createOrUpdateDisplay runs
        // again.
        configManager.getConfig().set("koths." + kothName.toLowerCase() + ".display-type", type.getConfigKey());
    }

    public boolean isDisplayEnabled() {
        return configManager.isBossBarEnabled();
    }

    /**
     * The global boss-bar switch overrides the per-koth flag, which defaults to true when absent.
     */
    public boolean isDisplayEnabledForKoth(String kothName) {
        if (!isDisplayEnabled()) {
            return false;
        }
        return configManager.getConfig().getBoolean("koths." + kothName.toLowerCase() + ".display-enabled", true);
    }

    public void setDisplayEnabledForKoth(String kothName, boolean enabled) {
        configManager.getConfig().set("koths." + kothName.toLowerCase() + ".display-enabled", enabled);
    }
}
