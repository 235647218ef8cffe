/*
 * Routes clicks, drags and chat replies in the plugin's gold-titled menus to the actions behind
 * their buttons. onInventoryClick and onInventoryDrag pick a handler from the menu title and also
 * cut the KOTH name from it. Each handler reads the clicked item's material and colour-stripped
 * display name, changes the KOTH through the plugin's managers, saves, and reopens a menu so it
 * shows the new state. Buttons that need a typed value close the menu and put the player into one
 * of three pending-input maps; onPlayerChat runs on the async chat thread, removes the entry,
 * cancels the message and runs the update on the main thread. In the rewards menu, reward slots
 * stay editable and their contents are saved one tick after each change.
 */
package Milavo.zcrys;

import Milavo.zcrys.Boss.Boss;
import Milavo.zcrys.time.T;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as a Bukkit listener. Its only mutable state is the three pending-input maps, keyed
 * by player UUID; each entry lasts from the button click until that player's next chat message.
 */
public class GUIListener implements Listener {
    private final KothWars plugin;
    /**
     * Taken from the plugin once, in the constructor, so the plugin must have built its GUI before
     * this listener is created.
     */
    private final GUI gui;
    
    // Every menu title is gold followed by one of these, so other inventories are left alone.
    private static final List<String> MENU_TITLES = Arrays.asList("KothWars Menu", "KOTHs List", "Manage - ",
            "Time - ", "Time Schedule - ", "Rewards - ", "Display - ");
    
    /**
     * Prefix test against gold plus each known title, so titles that carry a KOTH name or a page
     * number after the prefix also match. An inventory whose title lacks the gold code is not
     * treated as a menu.
     */
    private static boolean isMenuTitle(String title) {
        return MENU_TITLES.stream().anyMatch(menu -> title.startsWith(ChatColor.GOLD + menu));
    }
    
    // Maps to track players waiting for chat input; the async chat thread reads and removes them
    private final Map<UUID, String> waitingForTimeInput;
    /**
     * Values are the names of KOTHs whose auto-restart delay is awaited; a reply of 0 turns
     * auto-restart off.
     */
    private final Map<UUID, String> waitingForAutoStartInput;
    /**
     * Schedule prompts need both the KOTH and the day that was clicked, so this map stores an
     * AutoStartContext instead of a bare name.
     */
    private final Map<UUID, AutoStartContext> waitingForTimeScheduleInput;
    
    public GUIListener(KothWars plugin) {
        this.plugin = plugin;
        this.gui = plugin.getGUI();
        // Concurrent maps, because entries are added on the main thread by click handlers and
        // removed on the async chat thread.
        this.waitingForTimeInput = new ConcurrentHashMap<>();
        this.waitingForAutoStartInput = new ConcurrentHashMap<>();
        this.waitingForTimeScheduleInput = new ConcurrentHashMap<>();
    }
    
    // Helper class to store context for time schedule input
    private static class AutoStartContext {
        /**
         * Both fields are set once, when a day is left-clicked, and read on the main thread after
         * the reply arrives.
         */
        String kothName;
        DayOfWeek selectedDay;
        
        AutoStartContext(String kothName, DayOfWeek selectedDay) {
            this.kothName = kothName;
            this.selectedDay = selectedDay;
        }
    }
    
    /**
     * Serves one prompt per message. The maps are checked in a fixed order and each branch
     * returns, so a player waiting in two maps answers the capture-time prompt first and the
     * others with later messages.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        // Handle capture time input for KOTH
        if (waitingForTimeInput.containsKey(playerUUID)) {
            // Cancelling keeps the typed value out of public chat.
            event.setCancelled(true);
            
            // The name is read and the wait cleared in one call, before any parsing, so the prompt
            // ends even when the reply is invalid and the button must be clicked again.
            String kothName = waitingForTimeInput.remove(playerUUID);
            String input = event.getMessage().trim();
            
            // Run on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    // Integer.parseInt rejects decimals, words and values beyond int range alike;
                    // for example "90s" and "3000000000" both end in the invalid-number message.
                    int seconds = Integer.parseInt(input);
                    // Zero and negative values are refused here, unlike the auto-restart prompt,
                    // where 0 has a meaning.
                    if (seconds <= 0) {
                        player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-time", "%time%", input));
                        return;
                    }
                    
                    // The menu reopens only when the manager reports success.
                    if (plugin.getKothManager().setKothTime(kothName, seconds)) {
                        player.sendMessage(plugin.getConfigManager().getFormattedMessage("time-set-custom", 
                                "%name%", kothName, "%seconds%", String.valueOf(seconds)));
                        gui.openKothAdminMenu(player, kothName);
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-number", "%input%", input));
                }
            });
            
            return;
        }
        
        // Handle auto-start time input
        if (waitingForAutoStartInput.containsKey(playerUUID)) {
            event.setCancelled(true);
            
            String kothName = waitingForAutoStartInput.remove(playerUUID);
            String input = event.getMessage().trim();
            
            // Run on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    int seconds = Integer.parseInt(input);
                    // Here 0 is allowed and stored as the auto-restart time, and is reported as
                    // disabled below; only negative values are refused.
                    if (seconds < 0) {
                        player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-time", "%time%", input));
                        return;
                    }
                    
                    // If no KOTH has this name any more, getKoth gives null and nothing is changed
                    // or sent.
                    KD koth = plugin.getKothManager().getKoth(kothName);
                    if (koth != null) {
                        koth.setAutoRestartTime(seconds);
                        // The new value is written to the database at once, not only set on the
                        // in-memory object.
                        plugin.getDatabase().updateKoth(koth);
                        
                        if (seconds == 0) {
                            player.sendMessage(plugin.getConfigManager().getFormattedMessage("auto-start-disabled", 
                                    "%koth_name%", kothName));
                        } else {
                            // For example, 300 gives "5 minutes" in the confirmation.
                            String timeFormat = formatTime(seconds);
                            player.sendMessage(plugin.getConfigManager().getFormattedMessage("auto-start-set", 
                                    "%koth_name%", kothName, "%time%", timeFormat));
                        }
                        
                        gui.openKothAdminMenu(player, kothName);
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-number", "%input%", input));
                }
            });
            
            return;
        }
        
        // Handle time schedule input
        if (waitingForTimeScheduleInput.containsKey(playerUUID)) {
            event.setCancelled(true);
            
            AutoStartContext context = waitingForTimeScheduleInput.remove(playerUUID);
            String input = event.getMessage().trim();
            
            // Run on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The reply must pass T.isValidTime; the error path repeats the expected HH:mm
                // form.
                if (T.isValidTime(input)) {
                    T scheduler = plugin.getTimeManager().getScheduler(context.kothName);
                    // A KOTH with no schedule yet gets one created in the configured time zone, so
                    // the first time added also creates the schedule.
                    if (scheduler == null) {
                        String timeZone = plugin.getConfigManager().getTimeZone();
                        scheduler = plugin.getTimeManager().getOrCreateScheduler(context.kothName, timeZone);
                    }
                    
                    scheduler.addTime(context.selectedDay, input);
                    // The schedules are persisted through the plugin after this single addition.
                    plugin.saveSchedulesToConfig();
                    
                    player.sendMessage(plugin.getConfigManager().getFormattedMessage("time-schedule-added", 
                            "%day%", context.selectedDay.name(),
                            "%time%", input,
                            "%koth_name%", context.kothName));
                    
                    gui.openTimeScheduleMenu(player, context.kothName);
                } else {
                    player.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-time-format", "%input%", input));
                    player.sendMessage("§cUse format HH:mm (24-hour format). Example: 14:30 or 22:45");
                }
            });
            
            return;
        }
    }
    
    /**
     * Picks the largest whole unit and drops the remainder: 45 gives "45 seconds", 1 gives "1
     * second", 90 gives "1 minute", 3599 gives "59 minutes" and 5400 gives "1 hour". Its only
     * caller passes positive values.
     */
    private String formatTime(int seconds) {
        if (seconds < 60) {
            return seconds + " second" + (seconds != 1 ? "s" : "");
        } else if (seconds < 3600) {
            int minutes = seconds / 60;
            return minutes + " minute" + (minutes > 1 ? "s" : "");
        } else {
            int hours = seconds / 3600;
            return hours + " hour" + (hours > 1 ? "s" : "");
        }
    }
    
    /**
     * Every click in a menu starts out cancelled so that items cannot be taken out. Only the
     * rewards handler uncancels clicks, to allow a move. Clicks in inventories that are not menus
     * are left untouched.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Non-player clickers are ignored; the cast below depends on this check.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();
        String title = event.getView().getTitle();
        
        // Check if this is a KothWars GUI
        if (isMenuTitle(title)) {
            
            // Cancel all clicks by default, then handle specific cases
            event.setCancelled(true);
            
            // Clicks on empty slots stop here, with the click still cancelled, except in the
            // rewards menu, where an item can be put into an empty reward slot.
            if ((clickedItem == null || clickedItem.getType() == Material.AIR) && !title.contains("Rewards - ")) {
                return;
            }
            
            // Handle different GUI types
            if (title.equals(ChatColor.GOLD + "KothWars Menu")) {
                handleMainMenuClick(player, clickedItem);
            } else if (title.contains("KOTHs List")) {
                // The list title is passed on whole because the page number is read from it.
                handleKothListClick(player, clickedItem, title, event.getClick());
            } else if (title.contains("Manage - ")) {
                String kothName = title.replace(ChatColor.GOLD + "Manage - ", "").trim();
                handleKothAdminClick(player, clickedItem, kothName, event.getClick());
            } else if (title.contains("Time - ")) {
                String kothName = title.replace(ChatColor.GOLD + "Time - ", "").trim();
                handleTimeConfigClick(player, clickedItem, kothName);
            } else if (title.contains("Rewards - ")) {
                String kothName = title.replace(ChatColor.GOLD + "Rewards - ", "").trim();
                // The rewards handler gets the whole event, because it decides slot by slot
                // whether to uncancel and needs the clicked inventory and slot.
                handleRewardConfigClick(player, event, kothName);
            } else if (title.contains("Display - ")) {
                String kothName = title.replace(ChatColor.GOLD + "Display - ", "").trim();
                handleDisplayConfigClick(player, clickedItem, kothName, event.getClick());
            } else if (title.contains("Time Schedule - ")) {
                String kothName = title.replace(ChatColor.GOLD + "Time Schedule - ", "").trim();
                handleTimeScheduleClick(player, clickedItem, kothName, event.getClick());
            }
        }
    }
    
    /**
     * Drags in the rewards menu go to their own handler. Drags in any other menu view are
     * cancelled, even those only in the player's own inventory. Drags in inventories that are not
     * menus are left as they are.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        String title = event.getView().getTitle();
        
        // Handle drag events in reward configuration
        if (title.startsWith(ChatColor.GOLD + "Rewards - ")) {
            String kothName = title.replace(ChatColor.GOLD + "Rewards - ", "").trim();
            handleRewardDragEvent(event, kothName);
        } else if (isMenuTitle(title)) {
            // Items dragged into the other menus would be lost when they close.
            event.setCancelled(true);
        }
    }
    
    /**
     * Any click other than the back arrow first makes sure a schedule exists for the KOTH,
     * creating one in the configured time zone if needed, so the toggle and day buttons always
     * have one to act on.
     */
    private void handleTimeScheduleClick(Player player, ItemStack clickedItem, String kothName, ClickType clickType) {
        if (clickedItem.getType() == Material.ARROW && ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()).contains("Back")) {
            gui.openKothAdminMenu(player, kothName);
            return;
        }
        
        T scheduler = plugin.getTimeManager().getScheduler(kothName);
        if (scheduler == null) {
            String timeZone = plugin.getConfigManager().getTimeZone();
            scheduler = plugin.getTimeManager().getOrCreateScheduler(kothName, timeZone);
        }
        
        // Handle enable/disable toggle
        if (clickedItem.getType() == Material.LIME_DYE || clickedItem.getType() == Material.GRAY_DYE) {
            // The schedule's enabled flag is flipped and copied into the KOTH's time-based
            // auto-start flag, so the two are equal after each toggle.
            boolean newState = !scheduler.isEnabled();
            scheduler.setEnabled(newState);
            plugin.saveSchedulesToConfig();
            
            KD koth = plugin.getKothManager().getKoth(kothName);
            if (koth != null) {
                koth.setTimeBasedAutoStart(newState);
                // Disable auto-restart if time-based start is enabled
                if (newState) {
                    koth.setAutoRestartTime(0);
                }
                // Written to the database only when the KOTH exists; the schedule itself was
                // already saved above either way.
                plugin.getDatabase().updateKoth(koth);
            }
            
            String messageKey = newState ? "time-schedule-enabled" : "time-schedule-disabled";
            player.sendMessage(plugin.getConfigManager().getFormattedMessage(messageKey, "%koth_name%", kothName));
            gui.openTimeScheduleMenu(player, kothName);
            return;
        }
        
        // Handle day clicks
        if (clickedItem.getType() == Material.LIME_CONCRETE || clickedItem.getType() == Material.RED_CONCRETE) {
            // Day buttons are named with the English full day name, compared case-insensitively,
            // so "monday" maps to MONDAY. Any other name leaves selectedDay null and the click
            // does nothing.
            String displayName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
            DayOfWeek selectedDay = null;
            
            for (DayOfWeek day : DayOfWeek.values()) {
                if (displayName.equalsIgnoreCase(day.getDisplayName(TextStyle.FULL, Locale.ENGLISH))) {
                    selectedDay = day;
                    break;
                }
            }
            
            if (selectedDay != null) {
                // A left click asks for a time in chat and a right click clears that day's times;
                // other click types do nothing.
                if (clickType == ClickType.LEFT) {
                    player.closeInventory();
                    player.sendMessage(plugin.getConfigManager().getFormattedMessage("enter-time-schedule", 
                            "%day%", selectedDay.getDisplayName(TextStyle.FULL, Locale.ENGLISH)));
                    player.sendMessage("§eFormat: HH:mm (24-hour). Example: §f14:30 §eor §f22:45");
                    // From here on, this player's next chat message is read as the time for this
                    // KOTH and day.
                    waitingForTimeScheduleInput.put(player.getUniqueId(), new AutoStartContext(kothName, selectedDay));
                } else if (clickType == ClickType.RIGHT) {
                    // Clearing a day that has no times sends nothing and leaves the menu as it is.
                    if (scheduler.hasTimes(selectedDay)) {
                        scheduler.clearDay(selectedDay);
                        plugin.saveSchedulesToConfig();
                        player.sendMessage(plugin.getConfigManager().getFormattedMessage("time-schedule-cleared", 
                                "%day%", selectedDay.getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                                "%koth_name%", kothName));
                        gui.openTimeScheduleMenu(player, kothName);
                    }
                }
            }
        }
    }
    
    /**
     * Buttons are told apart by a substring of the colour-stripped display name, not by material.
     */
    private void handleMainMenuClick(Player player, ItemStack clickedItem) {
        CM configManager = plugin.getConfigManager();
        String itemName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
        
        if (itemName.contains("Create New KOTH")) {
            player.closeInventory();
            player.sendMessage(configManager.getFormattedMessage("selection-name-prompt"));
            // Naming a new KOTH is handled by the selection listener, not by onPlayerChat; this
            // only marks the player as waiting there.
            plugin.getSelectionListener().setWaitingForName(player.getUniqueId(), true);
        } else if (itemName.contains("View Existing KOTHs")) {
            gui.openKothListMenu(player);
        } else if (itemName.contains("Plugin Information")) {
            player.sendMessage(ChatColor.GOLD + "=== KothWars Information ===");
            player.sendMessage(ChatColor.GRAY + "Version: " + ChatColor.WHITE + plugin.getDescription().getVersion());
            player.sendMessage(ChatColor.GRAY + "Author: " + ChatColor.WHITE + "Jorvan");
            player.sendMessage(ChatColor.GRAY + "KOTHs Loaded: " + ChatColor.WHITE + plugin.getKothManager().getAllKoths().size());
            player.sendMessage(ChatColor.GRAY + "Advanced Territory Control System");
        } else if (itemName.contains("Back")) {
            player.closeInventory();
        }
    }
    
    /**
     * Handles three kinds of item: the back arrow, the page arrows, and KOTH entries shown as
     * concrete in one of four colours. Anything else is ignored. Only the arrows count as
     * navigation, so a KOTH named "Backyard" or "Next Door" is still treated as a KOTH.
     */
    private void handleKothListClick(Player player, ItemStack clickedItem, String title, ClickType clickType) {
        String itemName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
        
        // Only the arrows are buttons, so a KOTH named "Backyard" or "Next Door" is still a KOTH.
        if (clickedItem.getType() == Material.ARROW && itemName.contains("Back")) {
            gui.openMainMenu(player);
        } else if (clickedItem.getType() == Material.SPECTRAL_ARROW && (itemName.contains("Previous") || itemName.contains("Next"))) {
            // Reads the zero-based current page from the title and moves one page; for example,
            // "(2/5)" is index 1, which becomes 0 or 2. Page bounds are left to openKothListMenu.
            int currentPage = getCurrentPageFromTitle(title);
            if (itemName.contains("Previous")) {
                gui.openKothListMenu(player, currentPage - 1);
            } else {
                gui.openKothListMenu(player, currentPage + 1);
            }
        } else if (clickedItem.getType() == Material.LIME_CONCRETE || 
                   clickedItem.getType() == Material.RED_CONCRETE ||
                   clickedItem.getType() == Material.ORANGE_CONCRETE ||
                   clickedItem.getType() == Material.YELLOW_CONCRETE) {
            
            // First, try to extract KOTH name from lore
            ItemMeta meta = clickedItem.getItemMeta();
            // An entry item must carry lore for any action to happen. The name is looked for first
            // in the lore, then in the display name.
            if (meta != null && meta.hasLore()) {
                List<String> lore = meta.getLore();
                String kothName = extractKothNameFromLore(lore);
                
                if (kothName != null) {
                    KD koth = plugin.getKothManager().getKoth(kothName);
                    if (koth != null) {
                        // Holders of kothwars.admin get the management menu; other players get a
                        // summary in chat.
                        if (player.hasPermission("kothwars.admin")) {
                            gui.openKothAdminMenu(player, kothName);
                        } else {
                            showKothDetails(player, koth);
                        }
                    }
                } else {
                    // Fallback: try to extract from display name
                    String displayName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
                    kothName = extractKothNameFromDisplayName(displayName);
                    
                    if (kothName != null) {
                        KD koth = plugin.getKothManager().getKoth(kothName);
                        // Admins get the KOTH's menu, other players its details in chat.
                        if (koth != null && player.hasPermission("kothwars.admin")) {
                            gui.openKothAdminMenu(player, kothName);
                        } else if (koth != null) {
                            showKothDetails(player, koth);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Scans the item lore for a KOTH name; currently never finds one and always returns null
     */
    private String extractKothNameFromLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) return null;
        
        for (String line : lore) {
            String cleanLine = ChatColor.stripColor(line);
            
            if (cleanLine.contains("Click to manage")) {
                continue;
            }
        }
        
        // Nothing found in lore, let display name parsing handle it
        return null;
    }
    
    /**
     * Extracts KOTH name from display name by stripping leading status icons
     */
    private String extractKothNameFromDisplayName(String displayName) {
        // A null name gives null, which makes the caller skip the click.
        if (displayName == null) return null;
        
        // The name is everything after the optional priority mark "* " and the status icon, so
        // "V Volcano" gives "Volcano" and "* X Red Hill" gives "Red Hill".
        return displayName.replaceFirst("^(\\* )?[X~>V] ", "").trim();
    }
    
    /**
     * The back arrow is handled before the KOTH lookup, so it works even when the KOTH no longer
     * exists.
     */
    private void handleKothAdminClick(Player player, ItemStack clickedItem, String kothName, ClickType clickType) {
        CM configManager = plugin.getConfigManager();
        KM kothManager = plugin.getKothManager();
        
        if (clickedItem.getType() == Material.ARROW && ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()).contains("Back")) {
            gui.openKothListMenu(player);
            return;
        }
        
        KD koth = kothManager.getKoth(kothName);
        if (koth == null) {
            player.sendMessage(configManager.getFormattedMessage("koth-not-found"));
            return;
        }
        
        String itemName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
        
        if (itemName.contains("Start KOTH")) {
            if (!kothManager.startKoth(kothName, player)) {
                player.sendMessage(configManager.getFormattedMessage("koth-start-error"));
            }
            // The admin menu is reopened whether or not the start succeeded, so its buttons show
            // the KOTH's current state.
            gui.openKothAdminMenu(player, kothName);
        } else if (itemName.contains("Stop KOTH")) {
            if (kothManager.stopKoth(kothName, player, KE.KothStopEvent.StopReason.ADMIN_COMMAND)) {
                player.sendMessage(configManager.getFormattedMessage("koth-stopped", "%koth_name%", kothName));
            } else {
                player.sendMessage(configManager.getFormattedMessage("koth-stop-error"));
            }
            gui.openKothAdminMenu(player, kothName);
        } else if (itemName.contains("Configure Time Schedule")) {
            gui.openTimeScheduleMenu(player, kothName);
        } else if (itemName.contains("Configure Time")) {
            gui.openTimeConfigMenu(player, kothName);
        } else if (itemName.contains("Configure Rewards")) {
            gui.openRewardConfigMenu(player, kothName);
        } else if (itemName.contains("Configure Display")) {
            gui.openDisplayConfigMenu(player, kothName);
        } else if (itemName.contains("Configure Auto-restart")) {
            player.closeInventory();
            player.sendMessage(configManager.getFormattedMessage("enter-custom-auto-start-time"));
            // onPlayerChat reads the reply as a number of seconds; 0 turns auto-restart off.
            waitingForAutoStartInput.put(player.getUniqueId(), kothName);
        } else if (itemName.contains("Configure Glow")) {
            // The toggle starts from the KOTH's current glow flag, and the message names the new
            // state, the opposite of currentGlow.
            boolean currentGlow = koth.isGlowEnabled();
            if (kothManager.setKothGlow(kothName, !currentGlow)) {
                if (!currentGlow) {
                    player.sendMessage(configManager.getFormattedMessage("glow-enabled", "%koth_name%", kothName));
                } else {
                    player.sendMessage(configManager.getFormattedMessage("glow-disabled", "%koth_name%", kothName));
                }
                gui.openKothAdminMenu(player, kothName);
            } else {
                player.sendMessage(configManager.getFormattedMessage("glow-toggle-error"));
            }
        } else if (itemName.contains("Delete KOTH")) {
            // On success the player goes back to the list, because this KOTH's menu no longer has
            // a KOTH behind it.
            if (kothManager.deleteKoth(kothName)) {
                player.sendMessage(configManager.getFormattedMessage("koth-deleted", "%name%", kothName));
                gui.openKothListMenu(player);
            } else {
                player.sendMessage(configManager.getFormattedMessage("koth-delete-error"));
            }
        }
    }
    
    /**
     * Besides the back arrow there are two buttons: the dye toggles the boss-bar display and the
     * painting steps through the display types.
     */
    private void handleDisplayConfigClick(Player player, ItemStack clickedItem, String kothName, ClickType clickType) {
        if (clickedItem.getType() == Material.ARROW && ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()).contains("Back")) {
            gui.openKothAdminMenu(player, kothName);
            return;
        }
        
        if (clickedItem.getType() == Material.LIME_DYE || clickedItem.getType() == Material.GRAY_DYE) {
            boolean currentState = plugin.getKothManager().getBossBarManager().isDisplayEnabledForKoth(kothName);
            plugin.getKothManager().setDisplayEnabled(kothName, !currentState);
            
            String messageKey = !currentState ? "bossbar-enabled" : "bossbar-disabled";
            player.sendMessage(plugin.getConfigManager().getFormattedMessage(messageKey, "%koth_name%", kothName));
            gui.openDisplayConfigMenu(player, kothName);
        } else if (clickedItem.getType() == Material.PAINTING) {
            Boss.DisplayType currentType = plugin.getKothManager().getBossBarManager().getDisplayTypeForKoth(kothName);
            Boss.DisplayType[] types = Boss.DisplayType.values();
            // indexOf gives -1 for a type not in the array, such as null, and -1 + 1 wraps to the
            // first type. Otherwise the next type is taken, and the last type (index n-1 of n)
            // wraps back to index 0.
            int currentIndex = Arrays.asList(types).indexOf(currentType);
            Boss.DisplayType newType = types[(currentIndex + 1) % types.length];
            
            plugin.getKothManager().setDisplayType(kothName, newType);
            player.sendMessage(plugin.getConfigManager().getFormattedMessage("bossbar-type-changed", 
                    "%koth_name%", kothName, "%type%", newType.getDisplayName()));
            gui.openDisplayConfigMenu(player, kothName);
        }
    }
    
    private void handleTimeConfigClick(Player player, ItemStack clickedItem, String kothName) {
        CM configManager = plugin.getConfigManager();
        KM kothManager = plugin.getKothManager();
        
        if (clickedItem.getType() == Material.ARROW && ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()).contains("Back")) {
            gui.openKothAdminMenu(player, kothName);
            return;
        }
        
        if (clickedItem.getType() == Material.PAPER) {
            String itemName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
            int seconds = 0;
            
            // Preset buttons are matched by substring, so the order of these checks matters: "15m"
            // comes before "5m", which it contains. A name that matches none leaves seconds at 0,
            // and the click does nothing.
            if (itemName.contains("30s")) seconds = 30;
            else if (itemName.contains("1m")) seconds = 60;
            else if (itemName.contains("2m")) seconds = 120;
            else if (itemName.contains("15m")) seconds = 900;
            else if (itemName.contains("5m")) seconds = 300;
            else if (itemName.contains("10m")) seconds = 600;
            else if (itemName.contains("30m")) seconds = 1800;
            
            if (seconds > 0) {
                // A successful preset returns the player to the KOTH's menu; a failure leaves this
                // menu open and sends an error.
                if (kothManager.setKothTime(kothName, seconds)) {
                    gui.openKothAdminMenu(player, kothName);
                } else {
                    player.sendMessage(configManager.getFormattedMessage("time-set-error"));
                }
            }
        } else if (clickedItem.getType() == Material.WRITABLE_BOOK && 
                   ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()).contains("Custom Time")) {
            player.closeInventory();
            player.sendMessage(configManager.getFormattedMessage("enter-custom-time"));
            // The chat reply must be a whole number of seconds above zero.
            waitingForTimeInput.put(player.getUniqueId(), kothName);
        }
    }
    
    /**
     * Handles clicks in both halves of the rewards view: the menu's own inventory at the top and
     * the player's inventory below it.
     */
    private void handleRewardConfigClick(Player player, InventoryClickEvent event, String kothName) {
        Inventory clickedInventory = event.getClickedInventory();
        ItemStack clickedItem = event.getCurrentItem();
        int slot = event.getSlot();
        
        // Reference comparison tells whether the click landed in the menu's own inventory.
        if (clickedInventory == event.getView().getTopInventory()) {
            // Handle navigation buttons
            if (clickedItem != null && clickedItem.getType() == Material.ARROW && 
                ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()).contains("Back")) {
                event.setCancelled(true);
                gui.openKothAdminMenu(player, kothName);
                return;
            }
            
            if (clickedItem != null && clickedItem.getType() == Material.RED_CONCRETE && 
                ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()).contains("Clear All")) {
                event.setCancelled(true);
                clearAllRewards(player, kothName);
                return;
            }
            
            // For reward slots, allow interaction
            if (GUI.isRewardSlot(slot)) {
                // Reward slots get the click uncancelled, so Bukkit performs its usual pick-up,
                // place or swap.
                event.setCancelled(false);
                
                // Save after a short delay to ensure the inventory has been updated
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // The save reads the open top inventory, so it has to wait until Bukkit has
                    // applied the click, one tick later.
                    saveRewardsFromGUISilent(player, kothName);
                }, 1L);
            } else {
                // Prevent interaction with non-reward slots
                event.setCancelled(true);
            }
        } else if (event.getClick() == ClickType.SHIFT_LEFT && clickedItem != null) {
            // Handle shift-click from player inventory to reward area
            event.setCancelled(true);
            // The cancelled shift-click moves nothing by itself; instead a clone of the stack is
            // placed in the first empty reward slot and saved with a message.
            addItemToFirstEmptySlot(player, kothName, clickedItem.clone());
        } else {
            // Other clicks in one's own inventory pick items up or put them down as usual.
            event.setCancelled(false);
        }
    }

    /**
     * Raw slots below the top inventory's size belong to the menu. A drag that touches the menu is
     * allowed if at least one of its raw slots is a reward slot, and cancelled otherwise. Drags
     * only in the player's own inventory pass through unchanged.
     */
    private void handleRewardDragEvent(InventoryDragEvent event, String kothName) {
        // Check if the drag affects the top inventory (reward area)
        boolean isTopInventoryDrag = event.getRawSlots().stream()
            .anyMatch(slot -> slot < event.getView().getTopInventory().getSize());
        
        if (isTopInventoryDrag) {
            // Check if any affected slot is a reward slot
            boolean isRewardSlotDrag = event.getRawSlots().stream()
                .anyMatch(GUI::isRewardSlot);
                
            if (isRewardSlotDrag) {
                event.setCancelled(false);
                
                // Save after the drag is completed
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // The player is read from the event inside the task; the cast holds because
                    // onInventoryDrag lets only players through.
                    Player player = (Player) event.getWhoClicked();
                    saveRewardsFromGUISilent(player, kothName);
                }, 1L);
            } else {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Does nothing if the KOTH is gone. Otherwise it writes the item into the first free reward
     * slot, saves through the non-silent path, and tells the player the amount and name.
     */
    private void addItemToFirstEmptySlot(Player player, String kothName, ItemStack item) {
        KD koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        CM configManager = plugin.getConfigManager();
        // The player's open view is the rewards menu here, because this runs from that menu's
        // click handler.
        Inventory inv = player.getOpenInventory().getTopInventory();
        int emptySlot = findEmptyRewardSlot(inv);
        
        if (emptySlot != -1) {
            inv.setItem(emptySlot, item.clone());
            saveRewardsFromGUI(player, kothName);
            
            // Falls back to the material name; for example, DIAMOND_SWORD becomes "diamond sword".
            String itemName = item.hasItemMeta() && item.getItemMeta().hasDisplayName() 
                ? item.getItemMeta().getDisplayName() 
                : item.getType().name().toLowerCase().replace('_', ' ');
                
            player.sendMessage(configManager.getFormattedMessage("reward-added-inventory", 
                "%amount%", String.valueOf(item.getAmount()), 
                "%item%", itemName));
        } else {
            player.sendMessage(configManager.getFormattedMessage("reward-inventory-full"));
        }
    }
    
    /**
     * Walks the reward slots in GUI.getRewardSlots order and returns the first one holding nothing
     * or air; -1 means every reward slot is taken.
     */
    private int findEmptyRewardSlot(Inventory inv) {
        for (int slot : GUI.getRewardSlots()) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType() == Material.AIR) {
                return slot;
            }
        }
        return -1;
    }
    
    private void clearAllRewards(Player player, String kothName) {
        KD koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        CM configManager = plugin.getConfigManager();
        
        // Counted before clearing, so the message reports how many rewards were removed.
        int count = plugin.getRewardManager().countValidRewards(koth.getRewards());
        koth.clearRewards();
        plugin.getDatabase().updateKoth(koth);
        // The cleared list goes to both the database and the reward manager, the same two places
        // the save methods write to.
        plugin.getRewardManager().saveKothRewards(kothName, koth.getRewards());
        
        gui.openRewardConfigMenu(player, kothName);
        player.sendMessage(configManager.getFormattedMessage("rewards-cleared", "%count%", String.valueOf(count)));
    }
    
    /**
     * Turns the menu's reward slots into the KOTH's reward list: one entry per slot in
     * GUI.getRewardSlots order, with air, empty slots and interface items stored as null, so each
     * item's list position matches its slot.
     */
    private void saveRewardsFromGUI(Player player, String kothName) {
        KD koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        Inventory inv = player.getOpenInventory().getTopInventory();
        List<ItemStack> newRewards = new ArrayList<>();
        
        // One entry per reward slot (null for empty)
        for (int slot : GUI.getRewardSlots()) {
            ItemStack item = inv.getItem(slot);
            newRewards.add(item != null && item.getType() != Material.AIR && !GUI.isInterfaceItem(item) ? item.clone() : null);
        }
        
        // Trim trailing empty slots, keeping positions of the rest
        while (!newRewards.isEmpty() && newRewards.get(newRewards.size() - 1) == null) {
            newRewards.remove(newRewards.size() - 1);
        }
        
        // For example, slots holding [A, empty, B, empty, empty] give [A, null, B], and all-empty
        // slots give an empty list.
        koth.setRewards(newRewards);
        plugin.getDatabase().updateKoth(koth);
        // This is the only line that differs from the method below, which calls
        // saveKothRewardsSilent inside a try block instead.
        plugin.getRewardManager().saveKothRewards(kothName, newRewards);
    }

    /**
     * Used by the delayed saves that follow each reward-slot click and drag.
     */
    private void saveRewardsFromGUISilent(Player player, String kothName) {
        KD koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
    
        Inventory inv = player.getOpenInventory().getTopInventory();
        List<ItemStack> newRewards = new ArrayList<>();
    
        for (int slot : GUI.getRewardSlots()) {
            ItemStack item = inv.getItem(slot);
            newRewards.add(item != null && item.getType() != Material.AIR && !GUI.isInterfaceItem(item) ? item.clone() : null);
        }
        
        // Trim trailing empty slots, keeping positions of the rest
        while (!newRewards.isEmpty() && newRewards.get(newRewards.size() - 1) == null) {
            newRewards.remove(newRewards.size() - 1);
        }
        
        koth.setRewards(newRewards);
        plugin.getDatabase().updateKoth(koth);
        
        // Save without messages
        try {
            // A failure here is logged as a warning instead of leaving the scheduled task; the
            // database update above has already run.
            plugin.getRewardManager().saveKothRewardsSilent(kothName, newRewards);
        } catch (Exception e) {
            plugin.getLogger().warning("Error saving rewards silently: " + e.getMessage());
        }
    }
    
    /**
     * Reads the page from a title part such as "(2/5)": the text after the first '(' and before
     * '/' is parsed and made zero-based, giving 1. A title without '(' or with no number there
     * gives page 0.
     */
    private int getCurrentPageFromTitle(String title) {
        try {
            String[] parts = title.split("\\(");
            if (parts.length > 1) {
                String pagePart = parts[1].split("/")[0];
                return Integer.parseInt(pagePart.trim()) - 1;
            }
        } catch (Exception e) {
            // Return default page if parsing fails
        }
        return 0;
    }
    
    /**
     * Closes the menu and prints to chat the KOTH's world, box corners, capture time, status,
     * current capturer and rewards.
     */
    private void showKothDetails(Player player, KD koth) {
        CM configManager = plugin.getConfigManager();
        player.closeInventory();
        player.sendMessage(configManager.getFormattedMessage("koth-info-header", "%name%", koth.getName()));
        player.sendMessage(configManager.getFormattedMessage("koth-info-world", "%world%", koth.getWorldName()));
        // Coordinates print as the min corner to the max corner, for example "0,60,0 to 10,70,10".
        player.sendMessage(configManager.getFormattedMessage("koth-info-coords", "%coords%", 
                koth.getMinX() + "," + koth.getMinY() + "," + koth.getMinZ() + " to " + 
                koth.getMaxX() + "," + koth.getMaxY() + "," + koth.getMaxZ()));
        player.sendMessage(configManager.getFormattedMessage("koth-info-time", "%time%", String.valueOf(koth.getCaptureTime())));
        String status = koth.isActive() ? configManager.getFormattedMessage("status-active") : configManager.getFormattedMessage("status-inactive");
        player.sendMessage(configManager.getFormattedMessage("koth-info-status", "%status%", status));
        
        // The capturer line appears only while a capturer is recorded; if the player object is
        // null, the name shows as "Nobody".
        if (koth.getCurrentCapturer() != null) {
            String capturerName = koth.getCurrentCapturerPlayer() != null ? koth.getCurrentCapturerPlayer().getName() : "Nobody";
            player.sendMessage(configManager.getFormattedMessage("koth-info-capturer", 
                    "%player%", capturerName, 
                    "%time%", String.valueOf(koth.getRemainingTime())));
        }
        
        int rewardCount = plugin.getRewardManager().countValidRewards(koth.getRewards());
        // The reward lines are skipped when countValidRewards gives zero.
        if (rewardCount > 0) {
            player.sendMessage(configManager.getFormattedMessage("koth-info-rewards"));
            player.sendMessage(configManager.getFormattedMessage("koth-info-reward-item", "%reward%", plugin.getRewardManager().getRewardsSummary(koth.getRewards())));
        }
    }
    
    /**
     * The getters return the live maps rather than copies, so other code can add or drop pending
     * prompts and onPlayerChat sees the change at once.
     */
    public Map<UUID, String> getWaitingForTimeInput() {
        return waitingForTimeInput;
    }
    
    public Map<UUID, String> getWaitingForAutoStartInput() {
        return waitingForAutoStartInput;
    }
    
    // Getter for time schedule input tracking
    public Map<UUID, AutoStartContext> getWaitingForTimeScheduleInput() {
        return waitingForTimeScheduleInput;
    }
}
