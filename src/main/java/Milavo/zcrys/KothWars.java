/*
 * Plugin entry point that builds the plugin's components in a fixed order on enable, links them
 * together and tears them down on disable. onEnable loads configuration before the database and
 * managers are built, takes the time manager from the KOTH manager, and then reads per-KOTH
 * schedules and reward files once the KOTHs are known. The Vault and PlaceholderAPI hooks are set
 * up only when those plugins are installed. onDisable writes schedules and rewards back out before
 * it closes the time manager, database, placeholder expansion and metrics. A static instance and
 * getters give the rest of the plugin access to each component.
 */
package Milavo.zcrys;

import Milavo.zcrys.glow.GlowManager;
import Milavo.zcrys.metrics.MetricsManager;
import Milavo.zcrys.time.T;
import Milavo.zcrys.time.TM;

import java.time.DayOfWeek;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class KothWars extends JavaPlugin {
    /**
     * Set at the start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static KothWars instance;
    private KM kothManager;
    private DB database;
    private CM configManager;
    private PH placeholderHandler;
    private SL selectionListener;
    private GUI gui;
    private GUIListener guiListener;
    private RewardManager rewardManager;
    private ClanRewardManager clanRewardManager;
    private GlowManager glowManager;
    private TM timeManager;
    private MetricsManager metricsManager;

    /**
     * A single static item built when the class loads, so every reader of this field gets the same
     * ItemStack object.
     */
    public static final ItemStack SELECTION_WAND = createSelectionWand();

    @Override
    public void onEnable() {
        // Assigned first so that components built below can already reach the plugin through
        // getInstance.
        instance = this;

        // Configuration is loaded before anything else because later steps read it: the time zone
        // for schedules, the database type shown in the banner, and the settings passed to the
        // clan reward manager.
        configManager = new CM(this);
        configManager.loadConfig();
        database = new DB(this);
        database.initialize();
        rewardManager = new RewardManager(this);
        glowManager = new GlowManager(this);
        kothManager = new KM(this);
        selectionListener = new SL(this);
        gui = new GUI(this);
        guiListener = new GUIListener(this);
        // The clan reward manager is given the reward manager, and the next line hands it back, so
        // both objects must exist before this two-way link is made.
        clanRewardManager = new ClanRewardManager(this, configManager, rewardManager);
        rewardManager.setClanRewardManager(clanRewardManager);
        
        // Taken from the KOTH manager instead of built here, so this must come after KM is
        // constructed; schedule loading on the next step depends on it.
        timeManager = kothManager.getTimeManager();
        
        // Runs after the KOTH manager exists, because schedules are read only for KOTH names it
        // already holds.
        loadSchedulesFromConfig();

        // The economy hook is tried only when Vault is installed; if setupEconomy returns false,
        // nothing is logged and startup continues.
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            if (Eco.setupEconomy()) {
                getLogger().info("§a[Vault] Economy set up successfully.");
            }
        }

        getCommand("koth").setExecutor(new CC(this));
        getCommand("kw").setExecutor(new CC(this));
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new PL(this), this);
        pm.registerEvents(selectionListener, this);
        pm.registerEvents(guiListener, this);

        // placeholderHandler stays null when PlaceholderAPI is absent, so onDisable and callers of
        // getPlaceholderHandler must allow for null.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderHandler = new PH(this);
            placeholderHandler.register();
            getLogger().info("§a[PlaceholderAPI] Linked successfully.");
        }

        // Reward files are read only after all KOTHs are loaded, since each file is matched to a
        // KOTH by name.
        loadRewardsFromFiles();

        metricsManager = new MetricsManager(this);
        metricsManager.startMetrics();

        printStartupBanner();
    }

    @Override
    public void onDisable() {
        // These fields can still be null if onEnable stopped partway, or if PlaceholderAPI was
        // absent. Schedules are saved first, since stopAllKoths clears the schedulers.
        if (timeManager != null) {
            saveSchedulesToConfig();
        }
        if (kothManager != null) {
            // Stopped before rewards are saved, so the saved state reflects KOTHs that are no
            // longer running.
            kothManager.stopAllKoths();
        }
        if (glowManager != null) {
            glowManager.removeAllGlow();
        }
        // Not null-guarded. The method catches its own exceptions, so a missing kothManager or
        // rewardManager ends in a logged warning and does not abort shutdown.
        saveAllRewardsToFiles();
        
        // Shut down only after the schedules were read and saved at the top of this method.
        if (timeManager != null) {
            timeManager.shutdown();
        }
        if (database != null) {
            database.closeConnection();
        }
        if (placeholderHandler != null) {
            placeholderHandler.unregister();
        }
        if (metricsManager != null) {
            metricsManager.shutdown();
        }

        printShutdownBanner();
    }

    /**
     * Copies each known KOTH's schedule section from the config into its scheduler. Only KOTHs
     * that have a schedule path get a scheduler, and all of them share the one global time zone.
     * The section holds an enabled flag, which defaults to false, and one string list per day,
     * keyed by the DayOfWeek constant name, for example koths.alpha.schedule.MONDAY.
     */
    private void loadSchedulesFromConfig() {
        String globalTimeZone = configManager.getTimeZone();
        
        for (String kothName : kothManager.getAllKoths().keySet()) {
            // Config keys use the lowercased KOTH name, so a KOTH named Alpha is read from
            // koths.alpha.schedule.
            String path = "koths." + kothName.toLowerCase() + ".schedule";
            if (configManager.getConfig().contains(path)) {
                T scheduler = timeManager.getOrCreateScheduler(kothName, globalTimeZone);
                
                boolean enabled = configManager.getConfig().getBoolean(path + ".enabled", false);
                scheduler.setEnabled(enabled);
                
                for (DayOfWeek day : DayOfWeek.values()) {
                    // A day with no key gives an empty list, so that day simply adds no times.
                    List<String> times = configManager.getConfig().getStringList(path + "." + day.name());
                    for (String time : times) {
                        // Entries that fail T.isValidTime are dropped quietly instead of stopping
                        // the load.
                        if (T.isValidTime(time)) {
                            scheduler.addTime(day, time);
                        }
                    }
                }
                
                getLogger().info("§aLoaded schedule for KOTH: " + kothName + " with timezone: " + globalTimeZone);
            }
        }
    }

    /**
     * Reverse of loadSchedulesFromConfig: writes the enabled flag and the day lists of every
     * scheduler under the same lowercased path, then writes config.yml to disk once after all of
     * them are set.
     */
    public void saveSchedulesToConfig() {
        for (Map.Entry<String, T> entry : timeManager.getAllSchedulers().entrySet()) {
            String kothName = entry.getKey();
            T scheduler = entry.getValue();
            String path = "koths." + kothName.toLowerCase() + ".schedule";
            
            configManager.getConfig().set(path + ".enabled", scheduler.isEnabled());
            
            for (DayOfWeek day : DayOfWeek.values()) {
                List<String> times = scheduler.getTimes(day);
                if (!times.isEmpty()) {
                    configManager.getConfig().set(path + "." + day.name(), times);
                } else {
                    // Setting a day to null removes its key, so a day emptied at runtime leaves no
                    // old times behind in the file.
                    configManager.getConfig().set(path + "." + day.name(), null);
                }
            }
        }
        
        saveConfig();
        getLogger().info("§aSaved all schedules to config.yml");
    }

    private void printStartupBanner() {
        String version = getDescription().getVersion();
        String prefix = "§8[§cKothWars§8] ";

        getServer().getConsoleSender().sendMessage(prefix + "§fEnabling KothWars §7v" + version);
        getServer().getConsoleSender().sendMessage(prefix + "§7Configuration loaded successfully.");
        // Any value other than the exact string mysql is reported as SQLite.
        getServer().getConsoleSender().sendMessage(prefix + "§7Database §a" + (configManager.getDatabaseType().equals("mysql") ? "MySQL" : "SQLite") + " §7connected successfully!");
        getServer().getConsoleSender().sendMessage(prefix + "§7PlaceholderAPI linked.");

        getServer().getConsoleSender().sendMessage(prefix + "§c _  __     _   _      __        __             ");
        getServer().getConsoleSender().sendMessage(prefix + "§c| |/ /___ | |_| |__   \\ \\      / /_ _ _ __ ___ ");
        getServer().getConsoleSender().sendMessage(prefix + "§c| ' // _ \\| __| '_ \\   \\ \\ /\\ / / _` | '__/ __|");
        getServer().getConsoleSender().sendMessage(prefix + "§c| . \\ (_) | |_| | | |   \\ V  V / (_| | |  \\__ \\");
        getServer().getConsoleSender().sendMessage(prefix + "§c|_|\\_\\___/ \\__|_| |_|    \\_/\\_/ \\__,_|_|  |___/");

        getServer().getConsoleSender().sendMessage(prefix + "§m------------------------------------------------------------");
        getServer().getConsoleSender().sendMessage(prefix + "§7Downloading §cKothWars§7 resources...");
        getServer().getConsoleSender().sendMessage(prefix + "§f+------------------+");
        getServer().getConsoleSender().sendMessage(prefix + "§f|     §cKothWars     §f|");
        getServer().getConsoleSender().sendMessage(prefix + "§f|------------------|");
        getServer().getConsoleSender().sendMessage(prefix + "§f|  §ekwdev developer §f|");
        getServer().getConsoleSender().sendMessage(prefix + "§f+------------------+");
        getServer().getConsoleSender().sendMessage(prefix + "§7Version: §f" + version);
        getServer().getConsoleSender().sendMessage(prefix + "§7Thanks: §aThank you for using my add-on! §ekwdev");
        getServer().getConsoleSender().sendMessage(prefix + "§m------------------------------------------------------------");
        getServer().getConsoleSender().sendMessage(prefix + "§a✓ Loaded successfully!");
    }

    private void printShutdownBanner() {
        String version = getDescription().getVersion();
        String prefix = "§8[§cKothWars§8] ";

        getServer().getConsoleSender().sendMessage(prefix + "§cDisabling KothWars §7v" + version);
        getServer().getConsoleSender().sendMessage(prefix + "§7Saving data and cleaning up resources...");
        getServer().getConsoleSender().sendMessage(prefix + "§m------------------------------------------------------------");
        getServer().getConsoleSender().sendMessage(prefix + "§7All KOTHs stopped and data saved.");
        getServer().getConsoleSender().sendMessage(prefix + "§7Database connection closed.");
        getServer().getConsoleSender().sendMessage(prefix + "§7See you next battle!");
        getServer().getConsoleSender().sendMessage(prefix + "§m------------------------------------------------------------");
        getServer().getConsoleSender().sendMessage("§c[§cKothWars§c] ✗ Disabled gracefully.");
    }

    /**
     * Has two layers of catch: the inner one logs and skips a single KOTH whose reward file fails
     * to load, and the outer one covers a failure while reading the KOTH list itself. A KOTH with
     * a file but no KD entry is skipped.
     */
    private void loadRewardsFromFiles() {
        try {
            for (String kothName : kothManager.getAllKoths().keySet()) {
                if (rewardManager.hasRewardsFile(kothName)) {
                    KD koth = kothManager.getKoth(kothName);
                    if (koth != null) {
                        try {
                            List<ItemStack> fileRewards = rewardManager.loadKothRewards(kothName);
                            // An empty result leaves the KOTH's existing rewards in place instead
                            // of clearing them.
                            if (!fileRewards.isEmpty()) {
                                koth.setRewards(fileRewards);
                                getLogger().info("§a[Rewards] Rewards loaded for KOTH: " + kothName);
                            }
                        } catch (Exception e) {
                            getLogger().warning("§c[Rewards] Error loading rewards for KOTH: " + kothName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().warning("§c[Rewards] General error loading rewards from files.");
        }
    }

    /**
     * Writes every KOTH's current reward list, empty ones included, through the reward manager. A
     * failure for one KOTH is logged and the rest are still saved, and the summary line is logged
     * even when some saves failed.
     */
    private void saveAllRewardsToFiles() {
        try {
            for (KD koth : kothManager.getAllKoths().values()) {
                try {
                    rewardManager.saveKothRewards(koth.getName(), koth.getRewards());
                } catch (Exception e) {
                    getLogger().warning("§c[Rewards] Error saving rewards for KOTH: " + koth.getName());
                }
            }
            getLogger().info("§a[Rewards] All rewards have been saved.");
        } catch (Exception e) {
            getLogger().warning("§c[Rewards] General error saving rewards.");
        }
    }

    /**
     * Called from the static initializer of SELECTION_WAND. If no item meta is available, the wand
     * is a plain unnamed stick.
     */
    private static ItemStack createSelectionWand() {
        ItemStack wand = new ItemStack(Material.STICK);
        ItemMeta meta = wand.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "KOTH Selection Wand");
            meta.setLore(Collections.singletonList(ChatColor.GRAY + "Left click: Pos1 | Right click: Pos2"));
            wand.setItemMeta(meta);
        }
        return wand;
    }

    public static KothWars getInstance() {
        return instance;
    }

    public KM getKothManager() {
        return kothManager;
    }

    public DB getDatabase() {
        return database;
    }

    public CM getConfigManager() {
        return configManager;
    }

    public PH getPlaceholderHandler() {
        return placeholderHandler;
    }

    public SL getSelectionListener() {
        return selectionListener;
    }

    public GUI getGUI() {
        return gui;
    }

    public GUIListener getGUIListener() {
        return guiListener;
    }

    public RewardManager getRewardManager() {
        return rewardManager;
    }

    public ClanRewardManager getClanRewardManager() {
        return clanRewardManager;
    }

    public GlowManager getGlowManager() {
        return glowManager;
    }

    public TM getTimeManager() {
        return timeManager;
    }
}
