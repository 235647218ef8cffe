/*
 * Keeps the registry of koths, keyed by lowercased name, and drives their capture cycle. The
 * constructor loads every koth from the database, lets a non-empty reward file override the stored
 * rewards, and starts one repeating task. On each run that task compares the players standing
 * inside each active koth with the previous snapshot, hands enters and leaves to handlers that
 * pick or switch the capturer, and ends a capture once its time completes. Starting, stopping and
 * completing each fire a cancellable KE event before any state changes. The shuttingDown flag and
 * plugin.isEnabled() gate every eventSender call.
 */
package Milavo.zcrys;

import Milavo.zcrys.Boss.Boss;
import Milavo.zcrys.time.TM;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class KM {
    private final KothWars plugin;
    /**
     * Every lookup lowercases the name first, so names are matched without regard to case, while
     * each KD keeps its name as created.
     */
    private final Map<String, KD> koths;
    /**
     * Tasks here are keyed by lowercased name; stopping a koth removes its task and cancels it.
     */
    private final Map<String, BukkitTask> activeTasks;
    /**
     * Holds the set of players found inside each koth on the previous update. loadAllKoths and
     * addKoth give every koth an entry, and stop clears it in place, so get() on a registered name
     * never returns null.
     */
    private final Map<String, Set<Player>> playersInKoth;
    private final Boss bossBarManager;
    private final TM timeManager;
    /**
     * The single repeating timer that drives every koth; stopAllKoths cancels it.
     */
    private BukkitTask globalUpdateTask;
    private EventSender eventSender;
    /**
     * Set only by stopAllKoths and never reset, so once shutdown begins no more events go to
     * eventSender.
     */
    private boolean shuttingDown = false;

    /**
     * Managers are built before loadAllKoths and the timer, because the timer's runs use
     * bossBarManager and timeManager; the plugin's config, database and reward managers must
     * already be available when this runs.
     */
    public KM(KothWars plugin) {
        this.plugin = plugin;
        this.koths = new HashMap<>();
        this.activeTasks = new HashMap<>();
        this.playersInKoth = new HashMap<>();
        this.bossBarManager = new Boss(plugin.getConfigManager(), plugin);
        this.timeManager = new TM(plugin);
        this.eventSender = new EventSender(plugin);
        loadAllKoths();
        startGlobalUpdateTask();
    }

    private void loadAllKoths() {
        plugin.getDatabase().loadAllKoths().forEach(koth -> {
            koths.put(koth.getName().toLowerCase(), koth);
            playersInKoth.put(koth.getName().toLowerCase(), new HashSet<>());
            // Only a file holding at least one item replaces the database rewards. An empty file
            // list leaves what the database loaded.
            if (plugin.getRewardManager().hasRewardsFile(koth.getName())) {
                List<ItemStack> fileRewards = plugin.getRewardManager().loadKothRewards(koth.getName());
                if (!fileRewards.isEmpty()) {
                    koth.setRewards(fileRewards);
                }
            }
        });
    }
    
    /**
     * The first run comes after 20 ticks, then one every getUpdateInterval() ticks. Capture state
     * is updated before the displays, so bars and action bars show any change of capturer made in
     * the same run.
     */
    private void startGlobalUpdateTask() {
        globalUpdateTask = new BukkitRunnable() {
            @Override
            public void run() {
                updateAllActiveKoths();
                updateActionBars();
                updateGlowEffects();
            }
        }.runTaskTimer(plugin, 20L, plugin.getConfigManager().getUpdateInterval());
    }

    private void updateGlowEffects() {
        // Glow is optional: without a glow manager the step is skipped.
        if (plugin.getGlowManager() != null) {
            plugin.getGlowManager().updateGlowStates();
        }
    }

    private void updateAllActiveKoths() {
        for (KD koth : koths.values()) {
            // Inactive koths are skipped, so their snapshot is not refreshed until startKoth
            // resets it.
            if (koth.isActive()) {
                updateKothState(koth);
                if (bossBarManager.isDisplayEnabledForKoth(koth.getName())) {
                    bossBarManager.updateDisplay(koth);
                }
            }
        }
    }
    
    /**
     * Action-bar display types are refreshed every run while someone is capturing and the display
     * is enabled.
     */
    private void updateActionBars() {
        for (KD koth : koths.values()) {
            if (koth.isActive() && koth.getCurrentCapturer() != null && bossBarManager.isDisplayEnabledForKoth(koth.getName())) {
                Boss.DisplayType type = bossBarManager.getDisplayTypeForKoth(koth.getName());
                // Action-bar types get an extra createOrUpdateDisplay call here, on top of the
                // updateDisplay call that updateAllActiveKoths already makes for each active koth
                // with its display enabled.
                if (type == Boss.DisplayType.ACTIONBAR_ANIMATED || type == Boss.DisplayType.ACTIONBAR_STYLED) {
                    bossBarManager.createOrUpdateDisplay(koth, type);
                }
            }
        }
    }

    /**
     * Diffs the current occupants against the snapshot. Example: previous {A}, current {A, B}, so
     * B is handled as entering and nobody as leaving. Enters run before leaves, and the snapshot
     * is replaced only after both, so every handler still sees the old snapshot.
     */
    private void updateKothState(KD koth) {
        Set<Player> currentPlayers = getPlayersInKoth(koth);
        Set<Player> previousPlayers = playersInKoth.get(koth.getName().toLowerCase());
        
        for (Player player : currentPlayers) {
            if (!previousPlayers.contains(player)) {
                handlePlayerEnter(koth, player);
            }
        }
        
        for (Player player : previousPlayers) {
            if (!currentPlayers.contains(player)) {
                handlePlayerLeave(koth, player);
            }
        }
        
        // A copy is stored so that the next run compares against exactly this run's occupants.
        playersInKoth.put(koth.getName().toLowerCase(), new HashSet<>(currentPlayers));
        
        // Capture time advances only while someone holds the capture, and completion is checked
        // straight after that advance.
        if (koth.getCurrentCapturer() != null) {
            koth.updateTime();
            if (koth.isCompleted()) {
                handleKothCompleted(koth);
            }
        }
    }

    /**
     * Only players in the koth's own world are tested. When getWorld() is null the set is empty,
     * so anyone previously inside is then handled as leaving.
     */
    private Set<Player> getPlayersInKoth(KD koth) {
        Set<Player> players = new HashSet<>();
        
        if (koth.getWorld() != null) {
            for (Player player : koth.getWorld().getPlayers()) {
                if (koth.isPlayerInside(player)) {
                    players.add(player);
                }
            }
        }
        
        return players;
    }

    private void handlePlayerEnter(KD koth, Player player) {
        KE.PlayerEnterKothEvent event = new KE.PlayerEnterKothEvent(player, koth);
        Bukkit.getPluginManager().callEvent(event);
        
        // A cancelled enter does nothing, yet the player still goes into the snapshot, so the
        // enter is not retried until they leave and come back.
        if (event.isCancelled()) return;
        
        Map<String, Object> enterData = new HashMap<>();
        enterData.put("world", koth.getWorldName());
        // Only the min corner is sent, for example "10,64,-20".
        enterData.put("coordinates", koth.getMinX() + "," + koth.getMinY() + "," + koth.getMinZ());
        
        if (!shuttingDown && plugin.isEnabled()) {
            eventSender.sendEvent("PLAYER_ENTER", koth.getName(), player, enterData);
        }
        
        // The zone is scanned again, and a capture starts only when the entering player is alone
        // inside. If two players step in during the same run, each call sees two occupants and
        // nobody starts capturing. The leave handler resolves that later.
        Set<Player> currentPlayers = getPlayersInKoth(koth);
        
        if (currentPlayers.size() == 1) {
            koth.startCapture(player);
            applyGlowEffect(player, koth, koth.getName());
            
            Map<String, Object> captureData = new HashMap<>();
            captureData.put("remaining_time", koth.getRemainingTime());
            captureData.put("progress", koth.getProgressPercentage());
            captureData.put("total_capture_time", koth.getCaptureTime());
            
            if (!shuttingDown && plugin.isEnabled()) {
                eventSender.sendEvent("PLAYER_CAPTURING", koth.getName(), player, captureData);
            }
            
            // This path builds the text with plain replace and colour translation and broadcasts
            // it with the prefix. The leave path uses getFormattedMessageWithPlaceholders without
            // a prefix.
            String message = plugin.getConfigManager().getMessage("player-capturing")
                .replace("%player%", player.getName())
                .replace("%koth_name%", koth.getName())
                .replace("%remaining_time%", String.valueOf(koth.getRemainingTime()));
            message = CM.translateHexColors(message);
            message = ChatColor.translateAlternateColorCodes('&', message);
            broadcastMessage(message, true);
            
            if (bossBarManager.isDisplayEnabledForKoth(koth.getName())) {
                Boss.DisplayType type = bossBarManager.getDisplayTypeForKoth(koth.getName());
                bossBarManager.createOrUpdateDisplay(koth, type);
            }
        }
    }

    private void handlePlayerLeave(KD koth, Player player) {
        KE.PlayerLeaveKothEvent event = new KE.PlayerLeaveKothEvent(player, koth);
        Bukkit.getPluginManager().callEvent(event);
        
        if (event.isCancelled()) return;
        
        // Glow is removed from anyone who leaves, whether or not they held the capture.
        removeGlowEffect(player);
        
        Map<String, Object> leaveData = new HashMap<>();
        leaveData.put("world", koth.getWorldName());
        leaveData.put("coordinates", koth.getMinX() + "," + koth.getMinY() + "," + koth.getMinZ());
        
        if (!shuttingDown && plugin.isEnabled()) {
            eventSender.sendEvent("PLAYER_LEAVE", koth.getName(), player, leaveData);
        }
        
        Set<Player> remainingPlayers = getPlayersInKoth(koth);
        
        // The leaver held the capture. It passes to one remaining occupant taken from a HashSet,
        // so the choice follows no order such as who arrived first.
        if (koth.getCurrentCapturer() != null && koth.getCurrentCapturer().equals(player.getUniqueId())) {
            Map<String, Object> lostData = new HashMap<>();
            lostData.put("reason", "left_koth");
            lostData.put("remaining_players", remainingPlayers.size());
            
            if (!shuttingDown && plugin.isEnabled()) {
                eventSender.sendEvent("PLAYER_STOPPED_CAPTURING", koth.getName(), player, lostData);
            }
            
            String message = plugin.getConfigManager().getFormattedMessageWithPlaceholders(
                player, "player-lost-control", 
                "%player%", player.getName(),
                "%koth_name%", koth.getName()
            );
            broadcastMessage(message, false);
            
            if (!remainingPlayers.isEmpty()) {
                Player newCapturer = remainingPlayers.iterator().next();
                koth.startCapture(newCapturer);
                applyGlowEffect(newCapturer, koth, koth.getName());
                
                Map<String, Object> newCaptureData = new HashMap<>();
                newCaptureData.put("remaining_time", koth.getRemainingTime());
                newCaptureData.put("progress", koth.getProgressPercentage());
                newCaptureData.put("previous_capturer", player.getName());
                
                if (!shuttingDown && plugin.isEnabled()) {
                    eventSender.sendEvent("PLAYER_CAPTURING", koth.getName(), newCapturer, newCaptureData);
                }
                
                String capturingMessage = plugin.getConfigManager().getFormattedMessageWithPlaceholders(
                    newCapturer, "player-capturing",
                    "%player%", newCapturer.getName(),
                    "%koth_name%", koth.getName(),
                    "%remaining_time%", String.valueOf(koth.getRemainingTime())
                );
                broadcastMessage(capturingMessage, false);
                
                if (bossBarManager.isDisplayEnabledForKoth(koth.getName())) {
                    Boss.DisplayType type = bossBarManager.getDisplayTypeForKoth(koth.getName());
                    bossBarManager.createOrUpdateDisplay(koth, type);
                }
            } else {
                // With nobody left inside, the capture is reset and the boss bar removed.
                koth.resetCapture();
                bossBarManager.removeBossBar(koth.getName());
            }
        } else if (remainingPlayers.size() == 1 && koth.getCurrentCapturer() == null) {
            Player newCapturer = remainingPlayers.iterator().next();
            koth.startCapture(newCapturer);
            applyGlowEffect(newCapturer, koth, koth.getName());
            
            Map<String, Object> newCaptureData = new HashMap<>();
            newCaptureData.put("remaining_time", koth.getRemainingTime());
            newCaptureData.put("progress", koth.getProgressPercentage());
            newCaptureData.put("reason", "first_capturer");
            
            if (!shuttingDown && plugin.isEnabled()) {
                eventSender.sendEvent("PLAYER_CAPTURING", koth.getName(), newCapturer, newCaptureData);
            }
            
            String capturingMessage = plugin.getConfigManager().getFormattedMessageWithPlaceholders(
                newCapturer, "player-capturing",
                "%player%", newCapturer.getName(),
                "%koth_name%", koth.getName(),
                "%remaining_time%", String.valueOf(koth.getRemainingTime())
            );
            broadcastMessage(capturingMessage, false);
            
            if (bossBarManager.isDisplayEnabledForKoth(koth.getName())) {
                Boss.DisplayType type = bossBarManager.getDisplayTypeForKoth(koth.getName());
                bossBarManager.createOrUpdateDisplay(koth, type);
            }
        }
    }

    /**
     * Glow is applied only if the koth has glow enabled and a glow manager exists. kothName is
     * passed separately, and setKothGlow passes the name as the caller typed it.
     */
    private void applyGlowEffect(Player player, KD koth, String kothName) {
        if (koth.isGlowEnabled() && plugin.getGlowManager() != null) {
            plugin.getGlowManager().applyGlow(player, kothName);
        }
    }

    /**
     * Unlike applying, removal does not check the koth's glow flag.
     */
    private void removeGlowEffect(Player player) {
        if (plugin.getGlowManager() != null) {
            plugin.getGlowManager().removeGlow(player);
        }
    }

    private void handleKothCompleted(KD koth) {
        Player winner = koth.getCurrentCapturerPlayer();
        // If no Player is returned for the capturer, nothing is awarded. Because the capturer
        // stays set and the koth stays completed, the check repeats on the next run.
        if (winner == null) return;
        
        KE.PlayerCompleteKothEvent event = new KE.PlayerCompleteKothEvent(winner, koth);
        Bukkit.getPluginManager().callEvent(event);
        
        // A cancelled completion records nothing, and the same check fires again on the next run.
        if (event.isCancelled()) return;
        
        // The capture is recorded and persisted before stopKoth resets the capture state.
        koth.registerCapture(winner);
        plugin.getDatabase().updateKoth(koth);
        
        removeGlowEffect(winner);
        bossBarManager.removeBossBar(koth.getName());
        
        // A listener that cancels this stop keeps the KOTH running with a fresh capture.
        if (!stopKoth(koth.getName(), null, KE.KothStopEvent.StopReason.COMPLETED)) {
            koth.resetCapture();
        }
        
        // These values are read after the stop or reset above, so they reflect the state after
        // resetCapture rather than the finished capture.
        Map<String, Object> winData = new HashMap<>();
        winData.put("capture_time", koth.getCaptureTime());
        winData.put("total_captures", koth.getCurrentCaptures());
        winData.put("progress", koth.getProgressPercentage());
        winData.put("world", koth.getWorldName());
        winData.put("player_captures", koth.getPlayerCaptureCount(winner.getUniqueId()));
        
        if (!shuttingDown && plugin.isEnabled()) {
            eventSender.sendEvent("PLAYER_WON", koth.getName(), winner, winData);
        }
        
        String message = plugin.getConfigManager().getFormattedMessageWithPlaceholders(
            winner, "koth-completed", 
            "%player%", winner.getName(),
            "%koth_name%", koth.getName()
        );
        broadcastMessage(message, false);
        
        plugin.getRewardManager().processKothCapture(winner, koth.getName());
        
        // The restart delay is in seconds and is converted to ticks, so 30 becomes 600. startKoth
        // returns false if the koth is already active, for example after a cancelled stop, and
        // then no event or message is sent.
        if (koth.getAutoRestartTime() > 0) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (startKoth(koth.getName())) {
                    Map<String, Object> restartData = new HashMap<>();
                    restartData.put("auto_restart_time", koth.getAutoRestartTime());
                    restartData.put("previous_winner", winner.getName());
                    
                    if (!shuttingDown && plugin.isEnabled()) {
                        eventSender.sendEvent("KOTH_AUTO_RESTART", koth.getName(), null, restartData);
                    }
                    
                    String autoStartMessage = plugin.getConfigManager().getFormattedMessageWithPlaceholders(
                        null, "auto-start-activated",
                        "%koth_name%", koth.getName(),
                        "%time%", String.valueOf(koth.getAutoRestartTime())
                    );
                    broadcastMessage(autoStartMessage, false);
                }
            }, koth.getAutoRestartTime() * 20L);
        }
    }

    /**
     * Only checks that the name is free and gives the creator the selection wand. Nothing is added
     * to koths, so the name is not reserved.
     */
    public boolean createKoth(String name, Player creator) {
        String lowerName = name.toLowerCase();
        if (koths.containsKey(lowerName)) return false;
        
        creator.getInventory().addItem(KothWars.SELECTION_WAND);
        
        return true;
    }

    public boolean startKoth(String name) {
        return startKoth(name, null);
    }

    /**
     * The initiator is the player who started it, or null. A cancelled KothStartEvent leaves the
     * koth stopped.
     */
    public boolean startKoth(String name, Player initiator) {
        KD koth = koths.get(name.toLowerCase());
        // Fails for an unknown name or a koth that is already running.
        if (koth == null || koth.isActive()) return false;
        
        KE.KothStartEvent startEvent = new KE.KothStartEvent(koth, initiator);
        Bukkit.getPluginManager().callEvent(startEvent);
        if (startEvent.isCancelled()) return false;
        
        koth.setActive(true);
        koth.resetCapture();
        // Capture state and snapshot are cleared, so players already standing inside are handled
        // as entering on the first update run.
        playersInKoth.put(name.toLowerCase(), new HashSet<>());
        
        Map<String, Object> startData = new HashMap<>();
        startData.put("capture_time", koth.getCaptureTime());
        startData.put("world", koth.getWorldName());
        startData.put("coordinates", koth.getMinX() + "," + koth.getMinY() + "," + koth.getMinZ() + 
                     " to " + koth.getMaxX() + "," + koth.getMaxY() + "," + koth.getMaxZ());
        
        if (!shuttingDown && plugin.isEnabled()) {
            eventSender.sendEvent("KOTH_START", koth.getName(), null, startData);
        }
        
        String message = plugin.getConfigManager().getMessage("koth-started")
            .replace("%koth_name%", koth.getName())
            .replace("%capture_time%", String.valueOf(koth.getCaptureTime()));
        message = CM.translateHexColors(message);
        message = ChatColor.translateAlternateColorCodes('&', message);
        broadcastMessage(message, true);
        
        return true;
    }

    public boolean stopKoth(String name) {
        // A plain stop is reported to listeners as an admin command with no initiator.
        return stopKoth(name, null, KE.KothStopEvent.StopReason.ADMIN_COMMAND);
    }

    /**
     * A cancelled KothStopEvent leaves the koth running.
     */
    public boolean stopKoth(String name, Player initiator, KE.KothStopEvent.StopReason reason) {
        KD koth = koths.get(name.toLowerCase());
        if (koth == null || !koth.isActive()) return false;
        
        KE.KothStopEvent stopEvent = new KE.KothStopEvent(koth, initiator, reason);
        Bukkit.getPluginManager().callEvent(stopEvent);
        if (stopEvent.isCancelled()) return false;
        
        // Glow is removed before the flags change, while the koth is still marked active.
        plugin.getGlowManager().removeGlowForKoth(name);
        
        koth.setActive(false);
        koth.resetCapture();
        // The set is cleared rather than removed, so the entry is ready for the next start.
        playersInKoth.get(name.toLowerCase()).clear();
        
        BukkitTask task = activeTasks.remove(name.toLowerCase());
        if (task != null) task.cancel();
        
        bossBarManager.removeBossBar(name);
        
        if (!shuttingDown && plugin.isEnabled()) {
            Map<String, Object> stopData = new HashMap<>();
            // The payload reason is "manual_stop" whatever StopReason was given, and
            // remaining_time is read after resetCapture.
            stopData.put("reason", "manual_stop");
            stopData.put("remaining_time", koth.getRemainingTime());
            stopData.put("current_captures", koth.getCurrentCaptures());
            
            eventSender.sendEvent("KOTH_STOP", koth.getName(), null, stopData);
        }
        
        String message = plugin.getConfigManager().getMessage("koth-stopped")
            .replace("%koth_name%", koth.getName());
        message = CM.translateHexColors(message);
        message = ChatColor.translateAlternateColorCodes('&', message);
        broadcastMessage(message, true);
        
        return true;
    }

    /**
     * Sets shuttingDown first, so no event reaches eventSender. Each active koth is then stopped
     * directly rather than through stopKoth: stop events cannot veto it, and no stop message is
     * broadcast. Displays, glow, the timer and timeManager are cleaned up afterwards.
     */
    public void stopAllKoths() {
        shuttingDown = true;
        // Iterates over a copy of the keys. They are already lowercase, so lowercasing them again
        // changes nothing.
        for (String name : new HashSet<>(koths.keySet())) {
            KD koth = koths.get(name.toLowerCase());
            if (koth != null && koth.isActive()) {
                // Listeners are only told: a cancelled event does not keep the koth running.
                Bukkit.getPluginManager().callEvent(new KE.KothStopEvent(koth, null, KE.KothStopEvent.StopReason.PLUGIN_DISABLE));
                plugin.getGlowManager().removeGlowForKoth(name);
                
                koth.setActive(false);
                koth.resetCapture();
                playersInKoth.get(name.toLowerCase()).clear();
                
                BukkitTask task = activeTasks.remove(name.toLowerCase());
                if (task != null) task.cancel();
                
                bossBarManager.removeBossBar(name);
            }
        }
        
        bossBarManager.removeAllDisplays();
        plugin.getGlowManager().removeAllGlow();
        
        if (globalUpdateTask != null) {
            globalUpdateTask.cancel();
        }
        if (timeManager != null) {
            timeManager.shutdown();
        }
    }

    /**
     * put replaces any koth registered under the same name and gives it an empty snapshot before
     * saving it to the database.
     */
    public void addKoth(KD koth) {
        koths.put(koth.getName().toLowerCase(), koth);
        playersInKoth.put(koth.getName().toLowerCase(), new HashSet<>());
        plugin.getDatabase().saveKoth(koth);
    }

    public boolean deleteKoth(String name) {
        String lowerName = name.toLowerCase();
        if (!koths.containsKey(lowerName)) return false;
        
        // The result of stopKoth is ignored, so a koth whose stop was cancelled is still deleted.
        stopKoth(name);
        KD removed = koths.remove(lowerName);
        playersInKoth.remove(lowerName);
        // The row is stored under the name as created, whatever the case typed here.
        plugin.getDatabase().deleteKoth(removed.getName());
        // The reward file, boss bar and scheduler are addressed by the name as typed, while the
        // config path below uses the lowercased name.
        plugin.getRewardManager().deleteKothRewards(name);
        bossBarManager.removeBossBar(name);
        // Its schedule goes too, so a later koth of the same name starts without it.
        timeManager.removeScheduler(name);
        // Setting the path to null removes the schedule section from the Bukkit config before it
        // is saved.
        plugin.getConfigManager().getConfig().set("koths." + lowerName + ".schedule", null);
        plugin.saveConfig();
        
        return true;
    }

    public KD getKoth(String name) {
        return koths.get(name.toLowerCase());
    }

    public Map<String, KD> getAllKoths() {
        // Returns a shallow copy: callers cannot add or remove entries, but the KD objects are the
        // same ones in use here.
        return new HashMap<>(koths);
    }

    // Métodos para comandos
    public boolean setKothTime(String name, int seconds) {
        // The seconds value is stored and persisted as given, with no range check here.
        KD koth = koths.get(name.toLowerCase());
        if (koth == null) return false;
        
        koth.setCaptureTime(seconds);
        plugin.getDatabase().updateKoth(koth);
        return true;
    }

    public boolean addKothReward(String name, ItemStack reward) {
        KD koth = koths.get(name.toLowerCase());
        if (koth == null) return false;
        
        koth.addReward(reward);
        plugin.getDatabase().updateKoth(koth);
        // Rewards are written to both the database and the reward file, so the file override in
        // loadAllKoths finds the same list.
        plugin.getRewardManager().saveKothRewards(name, koth.getRewards());
        return true;
    }

    public boolean setKothRewards(String name, List<ItemStack> rewards) {
        KD koth = koths.get(name.toLowerCase());
        if (koth == null) return false;
        
        koth.setRewards(rewards);
        plugin.getDatabase().updateKoth(koth);
        plugin.getRewardManager().saveKothRewards(name, rewards);
        return true;
    }

    public boolean clearKothRewards(String name) {
        KD koth = koths.get(name.toLowerCase());
        if (koth == null) return false;
        
        koth.clearRewards();
        plugin.getDatabase().updateKoth(koth);
        // The file is saved with the emptied list. On the next load that empty list is ignored and
        // the database rewards are kept.
        plugin.getRewardManager().saveKothRewards(name, koth.getRewards());
        return true;
    }

    public int getKothRewardCount(String name) {
        KD koth = koths.get(name.toLowerCase());
        if (koth == null) return 0;
        
        // Counts through the reward manager's validity check rather than the raw list size; an
        // unknown koth gives 0.
        return plugin.getRewardManager().countValidRewards(koth.getRewards());
    }

    public boolean setKothGlow(String name, boolean enabled) {
        KD koth = koths.get(name.toLowerCase());
        if (koth == null) return false;
        
        boolean wasEnabled = koth.isGlowEnabled();
        koth.setGlowEnabled(enabled);
        plugin.getDatabase().updateKoth(koth);
        
        // Glow changes only on an actual switch of the flag, and only if the capturer resolves to
        // a Player.
        if (wasEnabled && !enabled) {
            if (koth.getCurrentCapturer() != null) {
                Player currentCapturer = koth.getCurrentCapturerPlayer();
                if (currentCapturer != null) {
                    removeGlowEffect(currentCapturer);
                }
            }
        } else if (!wasEnabled && enabled) {
            if (koth.getCurrentCapturer() != null) {
                Player currentCapturer = koth.getCurrentCapturerPlayer();
                if (currentCapturer != null) {
                    applyGlowEffect(currentCapturer, koth, name);
                }
            }
        }
        
        return true;
    }

    // Getters importantes
    public Boss getBossBarManager() { return bossBarManager; }
    public TM getTimeManager() { return timeManager; }

    // Métodos para o display (BossBar / action bar)
    public boolean setDisplayEnabled(String kothName, boolean enabled) {
        // The koth is not checked for existence and the method always returns true. The setting is
        // stored under the lowercased name in the config.
        bossBarManager.setDisplayEnabledForKoth(kothName, enabled);
        plugin.getConfigManager().getConfig().set("koths." + kothName.toLowerCase() + ".display-enabled", enabled);
        plugin.saveConfig();
        
        // Disabling removes both the boss bar and the action bar. Enabling redraws only for an
        // active koth that has a capturer.
        if (!enabled) {
            bossBarManager.removeBossBar(kothName);
            bossBarManager.stopActionBar(kothName);
        } else {
            KD koth = getKoth(kothName);
            if (koth != null && koth.isActive() && koth.getCurrentCapturer() != null) {
                Boss.DisplayType type = bossBarManager.getDisplayTypeForKoth(kothName);
                bossBarManager.createOrUpdateDisplay(koth, type);
            }
        }
        return true;
    }

    public boolean setDisplayType(String kothName, Boss.DisplayType type) {
        // As with the enabled flag, this always returns true. The display is redrawn only when the
        // koth is active, being captured and has its display enabled.
        bossBarManager.setDisplayTypeForKoth(kothName, type);
        plugin.getConfigManager().getConfig().set("koths." + kothName.toLowerCase() + ".display-type", type.getConfigKey());
        plugin.saveConfig();
        
        KD koth = getKoth(kothName);
        if (koth != null && koth.isActive() && koth.getCurrentCapturer() != null && bossBarManager.isDisplayEnabledForKoth(kothName)) {
            bossBarManager.createOrUpdateDisplay(koth, type);
        }
        return true;
    }
    
    private void broadcastMessage(String message, boolean addPrefix) {
        // One config switch silences every broadcast, including start, stop and completion
        // messages.
        if (!plugin.getConfigManager().isBroadcastEnabled()) return;
        String formattedMessage = message;
        
        if (addPrefix) {
            // The prefix is joined to the message with a single space.
            String prefix = plugin.getConfigManager().getFormattedMessage("prefix");
            formattedMessage = prefix + " " + message;
        }
        
        Bukkit.broadcastMessage(formattedMessage);
    }

    public EventSender getEventSender() {
        return eventSender;
    }
    
    public boolean isShuttingDown() {
        return shuttingDown;
    }
    
    public LinkedHashMap<String, Integer> getKothTopPlayers(String kothName, int limit) {
        KD koth = getKoth(kothName);
        if (koth == null) {
            // An unknown koth gives an empty map. Otherwise the order and contents come from KD.
            return new LinkedHashMap<>();
        }
        return koth.getTopPlayersWithNames(limit);
    }
    
    public int getPlayerKothCaptures(String kothName, UUID playerId) {
        KD koth = getKoth(kothName);
        if (koth == null) {
            // An unknown koth counts as zero captures.
            return 0;
        }
        return koth.getPlayerCaptureCount(playerId);
    }
}
