/*
 * Persists per-KOTH time schedules in time-schedules.yml in the plugin data folder, under
 * koths.<name> with enabled, timezone and one list per weekday name. The YAML is loaded once in
 * the constructor and kept in memory; saveScheduler and deleteScheduler edit it and write the
 * whole file each time. loadAllSchedulers reads each saved entry into a fresh T and merges it into
 * the TM, which keys schedulers by lower-cased name.
 */
package Milavo.zcrys.time;

import Milavo.zcrys.KothWars;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class TS {
    
    private final KothWars plugin;
    private final File configFile;
    private FileConfiguration config;
    
    public TS(KothWars plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "time-schedules.yml");
        loadConfig();
    }
    
    private void loadConfig() {
        if (!configFile.exists()) {
            try {
                // Creates missing parent folders first; a failure here is only logged and loading
                // still proceeds.
                configFile.getParentFile().mkdirs();
                configFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create time-schedules.yml: " + e.getMessage());
            }
        }
        config = YamlConfiguration.loadConfiguration(configFile);
    }
    
    public void saveScheduler(String kothName, T scheduler) {
        String path = "koths." + kothName + ".";
        
        config.set(path + "enabled", scheduler.isEnabled());
        config.set(path + "timezone", scheduler.getTimeZone().getId());
        
        for (DayOfWeek day : DayOfWeek.values()) {
            List<String> times = scheduler.getTimes(day);
            // Empty days are set to null, which removes the key, so a cleared day vanishes from
            // the file instead of staying as an empty list.
            config.set(path + "schedule." + day.name(), times.isEmpty() ? null : times);
        }
        
        saveConfig();
    }

    /**
     * Carga un scheduler desde configuración
     */
    public T loadScheduler(String kothName, String defaultTimeZone) {
        String path = "koths." + kothName + ".";
        
        if (!config.contains(path)) {
            return null;
        }
        
        // A missing timezone uses defaultTimeZone; an invalid id is handled by T, which falls back
        // to its built-in zone.
        String timeZoneId = config.getString(path + "timezone", defaultTimeZone);
        T scheduler = new T(timeZoneId);
        
        // Cargar configuraciones
        scheduler.setEnabled(config.getBoolean(path + "enabled", false));
        
        // Cargar horarios por día
        for (DayOfWeek day : DayOfWeek.values()) {
            List<String> times = config.getStringList(path + "schedule." + day.name());
            for (String time : times) {
                // addTime drops duplicates and keeps each day sorted, so repeated entries in the
                // file load once.
                scheduler.addTime(day, time);
            }
        }
        
        return scheduler;
    }

    /**
     * Elimina un scheduler
     */
    public void deleteScheduler(String kothName) {
        config.set("koths." + kothName, null);
        saveConfig();
    }
    
    // Cargar todos los schedulers
    public void loadAllSchedulers(TM manager, String defaultTimeZone) {
        if (!config.contains("koths")) {
            return; // No hay schedulers guardados
        }
        
        for (String kothName : config.getConfigurationSection("koths").getKeys(false)) {
            T scheduler = loadScheduler(kothName, defaultTimeZone);
            if (scheduler != null) {
                // Registrar en el manager
                T existing = manager.getOrCreateScheduler(kothName, scheduler.getTimeZone().getId());
                
                // If the TM already held a scheduler for this name, its timezone is kept because
                // getOrCreateScheduler only uses the argument when creating; enabled is
                // overwritten, and the times below are added to the existing ones rather than
                // replacing them.
                existing.setEnabled(scheduler.isEnabled());
                
                // Copiar configuración de días
                for (DayOfWeek day : DayOfWeek.values()) {
                    List<String> times = scheduler.getTimes(day);
                    for (String time : times) {
                        existing.addTime(day, time);
                    }
                }
            }
        }
    }
    
    private void saveConfig() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            // Write failures are only logged, so the in-memory config can differ from the file.
            plugin.getLogger().severe("Could not save time-schedules.yml: " + e.getMessage());
        }
    }
}
