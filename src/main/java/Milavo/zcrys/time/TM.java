package Milavo.zcrys.time;

import Milavo.zcrys.KD;
import Milavo.zcrys.KothWars;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps one T per KOTH name, whatever its case, and polls all of them on the server's main thread.
 */
public class TM {
    
    private final KothWars plugin;
    private final Map<String, T> schedulers;
    private BukkitTask checkTask;
    
    public TM(KothWars plugin) {
        this.plugin = plugin;
        this.schedulers = new HashMap<>();
        startCheckTask();
    }
    
    /**
     * The first check runs one full period after startup, not immediately.
     */
    private void startCheckTask() {
        // Verificar cada minuto (1200 ticks = 1 minuto)
        checkTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkSchedules();
            }
        }.runTaskTimer(plugin, 1200L, 1200L);
    }
    
    private void checkSchedules() {
        for (Map.Entry<String, T> entry : schedulers.entrySet()) {
            String kothName = entry.getKey();
            T scheduler = entry.getValue();
            
            if (scheduler.shouldActivateNow()) {
                KD koth = plugin.getKothManager().getKoth(kothName);
                // KOTHs that are already running are skipped, so a matching minute does nothing
                // while they are active.
                if (koth != null && !koth.isActive()) {
                    // Activar el KOTH; a start cancelled by a listener is not announced.
                    if (!plugin.getKothManager().startKoth(kothName)) continue;
                    
                    // Mensaje de activación por horario
                    String message = plugin.getConfigManager().getFormattedMessage("time-schedule-activated")
                            .replace("%koth_name%", koth.getName());
                    if (plugin.getConfigManager().isBroadcastEnabled()) {
                        Bukkit.broadcastMessage(message);
                    }
                    
                    plugin.getLogger().info("Time-based auto-start activated for KOTH: " + kothName);
                }
            }
        }
    }
    
    // Obtener scheduler de un KOTH
    public T getScheduler(String kothName) {
        return schedulers.get(kothName.toLowerCase());
    }
    
    // Crear o obtener scheduler para un KOTH
    public T getOrCreateScheduler(String kothName, String timeZone) {
        // An existing scheduler is returned unchanged. timeZone is used only when a new one is
        // created.
        return schedulers.computeIfAbsent(kothName.toLowerCase(), k -> new T(timeZone));
    }
    
    // Eliminar scheduler
    public void removeScheduler(String kothName) {
        schedulers.remove(kothName.toLowerCase());
    }
    
    // Verificar si un KOTH tiene scheduler
    public boolean hasScheduler(String kothName) {
        return schedulers.containsKey(kothName.toLowerCase());
    }

    /**
     * Each scheduler keeps its own zone if the ID is invalid, but this log line is written
     * regardless.
     */
    public void updateAllTimeZones(String newTimeZone) {
        for (T scheduler : schedulers.values()) {
            scheduler.updateTimeZone(newTimeZone);
        }
        plugin.getLogger().info("Updated timezone for all KOTH schedulers to: " + newTimeZone);
    }
    
    // Detener todos los checks
    public void shutdown() {
        if (checkTask != null) {
            // Cancelling stops polling, and clearing the map leaves no schedulers registered.
            checkTask.cancel();
        }
        schedulers.clear();
    }
    
    // Obtener todos los schedulers
    public Map<String, T> getAllSchedulers() {
        return new HashMap<>(schedulers);
    }
}
