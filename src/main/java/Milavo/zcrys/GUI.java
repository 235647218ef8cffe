/*
 * Builds the chest-inventory menus of the KOTH admin interface: a main menu, a paged KOTH list, a
 * per-KOTH management screen, and editors for the time schedule, display, capture time and
 * rewards. Each open method makes a fresh Bukkit inventory and draws border panes. It then fills
 * buttons through createItem, using names and lore read at that moment from the plugin's managers,
 * and opens the inventory for the player. Nothing is kept between calls, so reopening a menu shows
 * the current state. The static REWARD_SLOTS table and isInterfaceItem can be used without an
 * instance, to map reward list indices to slots and to recognise the buttons drawn here by
 * material and name.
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

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds only the plugin reference and keeps no per-player or per-menu state, so one instance can
 * open menus for any number of players.
 */
public class GUI {

    /**
     * Gives every menu access to the managers it reads: KOTHs, rewards, time schedules, config and
     * display settings.
     */
    private final KothWars plugin;

    /**
     * The 28 inner slots of a 54-slot (6 x 9) inventory, rows 1 to 4 and columns 1 to 7, listed
     * row by row. Index i in this array holds reward i in the rewards menu, so the order matters.
     */
    private static final int[] REWARD_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    public GUI(KothWars plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the static array itself rather than a copy, so any change a caller makes to it
     * changes the reward layout for every later menu.
     */
    public static int[] getRewardSlots() {
        return REWARD_SLOTS;
    }

    /**
     * Linear scan of the 28 entries. For example, 17 is the right border of row 1 and gives false,
     * while 43 is the last inner slot of row 4 and gives true.
     */
    public static boolean isRewardSlot(int slot) {
        for (int rewardSlot : REWARD_SLOTS) {
            if (rewardSlot == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether an item matches one of the menu buttons by combining its material with its
     * display name. A material alone is never enough, and an item with no meta or no display name
     * is rejected, so ordinary unnamed items of these materials return false.
     */
    public static boolean isInterfaceItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;

        // The light grey pane needs an exact name match, grey colour code included, unlike the
        // substring checks below.
        if (item.getType() == Material.LIGHT_GRAY_STAINED_GLASS_PANE) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName() &&
                    meta.getDisplayName().equals(ChatColor.GRAY + "Reward Slot")) {
                return true;
            }
        }

        // Uses contains, so a red-concrete item whose name includes the red "Clear All" text
        // anywhere still matches.
        if (item.getType() == Material.RED_CONCRETE) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName() &&
                    meta.getDisplayName().contains(ChatColor.RED + "Clear All")) {
                return true;
            }
        }

        // Rebuilt on every call. Once the item's material is found here, the name test below
        // decides the result.
        Material[] interfaceMaterials = {
                Material.BLACK_STAINED_GLASS_PANE,
                Material.GRAY_STAINED_GLASS_PANE,
                Material.ARROW,
                Material.BOOK,
                Material.ENCHANTED_BOOK,
                Material.CLOCK,
                Material.CHEST,
                Material.BARRIER,
                Material.SPECTRAL_ARROW,
                Material.COMMAND_BLOCK,
                Material.WRITABLE_BOOK,
                Material.NETHER_STAR,
                Material.EXPERIENCE_BOTTLE,
                Material.PURPLE_STAINED_GLASS_PANE,
                Material.LIME_DYE,
                Material.RED_DYE,
                Material.COMPASS,
                Material.ENDER_EYE,
                Material.GREEN_DYE,
                Material.BLUE_DYE,
                Material.PLAYER_HEAD,
                Material.GOLD_BLOCK,
                Material.EMERALD,
                Material.DIAMOND,
                Material.NETHERITE_INGOT,
                Material.BEACON
        };

        for (Material mat : interfaceMaterials) {
            if (item.getType() == mat) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName()) {
                    String displayName = meta.getDisplayName();
                    // The first five phrases include their colour prefix, so they match only when
                    // written in that colour. The remaining ones are plain text and match in any
                    // colour, so a name containing "Reset" or "Normal" on one of these materials
                    // counts as a button.
                    if (displayName.contains(ChatColor.YELLOW + "Back") ||
                            displayName.contains(ChatColor.AQUA + "Information") ||
                            displayName.contains(ChatColor.GREEN + "Page") ||
                            displayName.contains(ChatColor.RED + "Delete") ||
                            displayName.contains(ChatColor.YELLOW + "Configure") ||
                            displayName.contains("Main Menu") ||
                            displayName.contains("Existing KOTHs") ||
                            displayName.contains("Manage") ||
                            displayName.contains("Rewards") ||
                            displayName.contains("Advanced Settings") ||
                            displayName.contains("Special Effects") ||
                            displayName.contains("Commands") ||
                            displayName.contains("Statistics") ||
                            displayName.contains("Templates") ||
                            displayName.contains("Auto-restart") ||
                            displayName.contains("Capture Limit") ||
                            displayName.contains("Priority") ||
                            displayName.contains("Visibility") ||
                            displayName.contains("Description") ||
                            displayName.contains("Allowed Worlds") ||
                            displayName.contains("Additional Settings") ||
                            displayName.contains("Reset") ||
                            displayName.contains("Clone") ||
                            displayName.contains("BossBar") ||
                            displayName.contains("Normal") ||
                            displayName.contains("Segmented") ||
                            displayName.contains("ActionBar")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens the 27-slot (3-row) start menu. It draws a patterned frame, then places three action
     * buttons in the middle row and a decorative title item in the top centre.
     */
    public void openMainMenu(Player player) {
        Inventory gui = Bukkit.createInventory(null, 27,
                ChatColor.GOLD + "KothWars Menu");

        ItemStack darkBorder = createItem(Material.BLACK_STAINED_GLASS_PANE,
                ChatColor.DARK_GRAY + "\u23E3", null);
        ItemStack mediumBorder = createItem(Material.GRAY_STAINED_GLASS_PANE,
                ChatColor.GRAY + "\u2726", null);
        ItemStack lightBorder = createItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                ChatColor.WHITE + "\u25C8", null);

        // The frame covers every slot of rows 0 and 2, plus slots 9 and 17 at the ends of the
        // middle row (i % 9 of 0 or 8). Slots 10, 12, 14 and 16 get light panes; slots 11, 13 and
        // 15 are left for the buttons.
        for (int i = 0; i < 27; i++) {
            if (i < 9 || i > 17 || i % 9 == 0 || i % 9 == 8) {
                // The four corner slots of a 3 x 9 grid get a red pane instead of the alternating
                // pattern.
                if (i == 0 || i == 8 || i == 18 || i == 26) {
                    gui.setItem(i, createItem(Material.RED_STAINED_GLASS_PANE,
                            ChatColor.RED + "\u26A1", null));
                } else if (i % 2 == 0) {
                    gui.setItem(i, darkBorder);
                } else {
                    gui.setItem(i, mediumBorder);
                }
            } else if (i == 10 || i == 12 || i == 14 || i == 16) {
                gui.setItem(i, lightBorder);
            }
        }

        ItemStack createKoth = createItem(Material.NETHER_STAR,
                ChatColor.GOLD + "\u00BB " + ChatColor.YELLOW + "Create New KOTH" + ChatColor.GOLD + " \u00AB",
                Arrays.asList(
                        ChatColor.GRAY + "Create a new KOTH from scratch",
                        ChatColor.GRAY + "with visual selection system",
                        "",
                        ChatColor.GOLD + "\u25B8 " + ChatColor.YELLOW + "Click to begin"
                ));

        ItemStack viewKoths = createItem(Material.COMPASS,
                ChatColor.AQUA + "\u00BB " + ChatColor.BLUE + "View Existing KOTHs" + ChatColor.AQUA + " \u00AB",
                createKothListLore());

        ItemStack info = createItem(Material.BOOK,
                ChatColor.LIGHT_PURPLE + "\u00BB " + ChatColor.DARK_PURPLE + "Plugin Information" + ChatColor.LIGHT_PURPLE + " \u00AB",
                Arrays.asList(
                        ChatColor.GRAY + "Version: " + ChatColor.WHITE + plugin.getDescription().getVersion(),
                        ChatColor.GRAY + "Author: " + ChatColor.WHITE + "ExampleDev",
                        ChatColor.GRAY + "KOTHs Loaded: " + ChatColor.WHITE + plugin.getKothManager().getAllKoths().size(),
                        "",
                        ChatColor.LIGHT_PURPLE + "\u25B8 " + ChatColor.WHITE + "Advanced KOTH System"
                ));

        // Placed after the frame loop, in the middle-row gaps it left empty.
        gui.setItem(11, createKoth);
        gui.setItem(13, viewKoths);
        gui.setItem(15, info);

        ItemStack decoBeacon = createItem(Material.BEACON,
                ChatColor.RED + "K" + ChatColor.GOLD + "o" + ChatColor.YELLOW + "t" + ChatColor.GREEN + "h" +
                        ChatColor.AQUA + "W" + ChatColor.BLUE + "a" + ChatColor.LIGHT_PURPLE + "r" + ChatColor.RED + "s",
                Arrays.asList(
                        ChatColor.GRAY + "Advanced Territory Control System",
                        "",
                        ChatColor.DARK_GRAY + "\u2694 " + ChatColor.WHITE + "Conquer and Dominate",
                        ChatColor.DARK_GRAY + "\u23F1 " + ChatColor.WHITE + "Strategic Gameplay",
                        ChatColor.DARK_GRAY + "\uD83C\uDFAF " + ChatColor.WHITE + "Customizable Rewards"
                ));
        // Overwrites the dark pane the frame loop put at slot 4, the centre of the top row.
        gui.setItem(4, decoBeacon);

        player.openInventory(gui);
    }

    /**
     * Lore for the "View Existing KOTHs" button. Total and active counts are recomputed from the
     * manager map each time the main menu opens.
     */
    private List<String> createKothListLore() {
        Map<String, KD> koths = plugin.getKothManager().getAllKoths();
        int totalKoths = koths.size();
        // Counts entries whose isActive() is true. The stream count is a long, cast to int for
        // display.
        int activeKoths = (int) koths.values().stream().filter(KD::isActive).count();

        return Arrays.asList(
                ChatColor.GRAY + "Manage all configured KOTHs",
                "",
                ChatColor.GOLD + "\u25B8 " + ChatColor.YELLOW + "Total: " + ChatColor.WHITE + totalKoths + " KOTHs",
                ChatColor.GREEN + "\u25B8 " + ChatColor.WHITE + "Active: " + activeKoths + " KOTHs",
                "",
                ChatColor.AQUA + "\u25B8 " + ChatColor.WHITE + "Click to view list"
        );
    }

    /**
     * Opens the first page; the two-argument version does the clamping and layout.
     */
    public void openKothListMenu(Player player) {
        openKothListMenu(player, 0);
    }

    /**
     * Shows one page of KOTHs, 21 per page, on a 54-slot inventory, with navigation arrows and a
     * statistics book. The title carries a 1-based page number and the page total.
     */
    public void openKothListMenu(Player player, int page) {
        Map<String, KD> koths = plugin.getKothManager().getAllKoths();
        List<KD> kothList = new ArrayList<>(koths.values());

        // Orders by priority, highest first, then by name ignoring case. For example, b (priority
        // 3), A (1) and c (1) come out as b, A, c.
        kothList.sort((a, b) -> {
            int priorityCompare = Integer.compare(b.getPriority(), a.getPriority());
            if (priorityCompare != 0) return priorityCompare;
            return a.getName().compareToIgnoreCase(b.getName());
        });

        int totalKoths = kothList.size();
        int itemsPerPage = 21;
        // An empty map still gives one page, so the clamp below never yields page -1. For example,
        // 45 KOTHs give ceil(45 / 21.0) = 3 pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) totalKoths / itemsPerPage));

        // Out-of-range requests are clamped rather than rejected. With 3 pages, page -1 becomes 0
        // and page 7 becomes 2.
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        Inventory gui = Bukkit.createInventory(null, 54,
                ChatColor.GOLD + "KOTHs List" + " (" + (page + 1) + "/" + totalPages + ")");

        setupBorder(gui);

        // Index of the first KOTH on this page. For example, page 2 starts at 42, so with 45 KOTHs
        // only slots 10, 11 and 12 are filled.
        int startIndex = page * itemsPerPage;
        // The table has 28 slots, but the loop below stops at itemsPerPage (21), so only rows 1 to
        // 3 (slots 10 to 34) are used.
        int[] slots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };

        // Stops at 21 entries or at the end of the sorted list, whichever comes first, so a short
        // last page leaves later slots empty.
        for (int i = 0; i < itemsPerPage && startIndex + i < totalKoths; i++) {
            KD koth = kothList.get(startIndex + i);
            gui.setItem(slots[i], createKothDisplayItem(koth, player));
        }

        // Slot 22 is the centre of the grid; it holds a barrier only when there are no KOTHs at
        // all.
        if (totalKoths == 0) {
            gui.setItem(22, createItem(Material.BARRIER,
                    ChatColor.RED + "No KOTHs Found",
                    Arrays.asList(
                            ChatColor.GRAY + "Create your first KOTH using",
                            ChatColor.GRAY + "the main menu to get started"
                    )));
        }

        // Runs after setupBorder so the arrows and the statistics book overwrite border panes at
        // slots 45, 49, 53 and 4.
        addNavigationItems(gui, page, totalPages);
        addInfoItem(gui, koths, page, totalPages);

        player.openInventory(gui);
    }

    /**
     * Frames a 54-slot inventory: black panes on the whole outer ring, then grey panes on the
     * inner top and bottom rows. The result is black corners, grey top and bottom edges and black
     * side columns.
     */
    private void setupBorder(Inventory gui) {
        ItemStack border = createItem(Material.BLACK_STAINED_GLASS_PANE, " ", null);
        ItemStack decor = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);

        // Bordes horizontales principales
        for (int i = 0; i < 9; i++) {
            gui.setItem(i, border);
            gui.setItem(i + 45, border);
        }

        // Bordes verticales principales
        for (int i = 9; i < 45; i += 9) {
            // i runs 9, 18, 27, 36, so slots i and i + 8 are the first and last columns of rows 1
            // to 4. Rows 0 and 5 were done by the previous loop.
            gui.setItem(i, border);
            gui.setItem(i + 8, border);
        }

        // Overwrites the inner top and bottom border slots with the grey pane, leaving the four
        // corners black. Slots 4, 8, 45, 49, 50 and 53 are later replaced by menu buttons.
        for (int i = 1; i < 8; i++) {
            gui.setItem(i, decor);
            gui.setItem(i + 45, decor);
        }
    }

    /**
     * One clickable entry in the list menu; the material, name and lore are each derived from the
     * same state checks.
     */
    private ItemStack createKothDisplayItem(KD koth, Player player) {
        Material material = getKothDisplayMaterial(koth);
        String displayName = getKothDisplayName(koth);
        List<String> lore = createKothDisplayLore(koth, player);

        return createItem(material, displayName, lore);
    }

    /**
     * States are checked in a fixed precedence: inactive (red), then cooldown (yellow), then a
     * non-null current capturer (orange), otherwise lime. An inactive KOTH with a capturer
     * therefore still shows red.
     */
    private Material getKothDisplayMaterial(KD koth) {
        if (!koth.isActive()) {
            return Material.RED_CONCRETE;
        } else if (koth.isCooldownActive()) {
            return Material.YELLOW_CONCRETE;
        } else if (koth.getCurrentCapturer() != null) {
            return Material.ORANGE_CONCRETE;
        } else {
            return Material.LIME_CONCRETE;
        }
    }

    /**
     * Uses the same precedence as getKothDisplayMaterial, giving colour and icon pairs X red, ~
     * yellow, > gold and V green.
     */
    private String getKothDisplayName(KD koth) {
        ChatColor color = !koth.isActive() ? ChatColor.RED :
                koth.isCooldownActive() ? ChatColor.YELLOW :
                        koth.getCurrentCapturer() != null ? ChatColor.GOLD : ChatColor.GREEN;

        // The marker goes before the state colour, so it stays yellow while the rest of the name
        // takes the state colour. For example, priority 2, active and free gives a yellow "* " and
        // then a green "V name".
        String prioritySymbol = koth.getPriority() > 1 ? ChatColor.YELLOW + "* " : "";

        String statusIcon = !koth.isActive() ? "X" :
                koth.isCooldownActive() ? "~" :
                        koth.getCurrentCapturer() != null ? ">" :
                                "V";

        return prioritySymbol + color + statusIcon + " " + koth.getName();
    }

    /**
     * Builds the detailed hover text for a list entry. Fixed lines come first; capture, cooldown,
     * limit, auto-restart, priority and description lines appear only when their condition holds;
     * the coordinates block and the click hint always close the lore.
     */
    private List<String> createKothDisplayLore(KD koth, Player player) {
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + koth.getWorldName());
        lore.add(ChatColor.GRAY + "Time: " + ChatColor.WHITE + koth.getCaptureTime() + "s");
        lore.add(ChatColor.GRAY + "Status: " + getStatusDisplay(koth));

        // Checks the capturer value first, but the displayed name comes from
        // getCurrentCapturerPlayer. If that returns null, for example when the player is offline,
        // the line reads "Nobody".
        if (koth.getCurrentCapturer() != null) {
            Player capturer = koth.getCurrentCapturerPlayer();
            lore.add(ChatColor.GRAY + "Capturing: " + ChatColor.AQUA +
                    (capturer != null ? capturer.getName() : "Nobody"));
            lore.add(ChatColor.GRAY + "Remaining: " + ChatColor.WHITE + koth.getRemainingTime() + "s");
            lore.add(ChatColor.GRAY + "Progress: " + ChatColor.GREEN + koth.getProgressPercentage() + "%");
        }

        if (koth.isCooldownActive()) {
            // getRemainingCooldown is divided by 1000 with truncation, so 45500 shows as 45s and
            // anything under 1000 shows as 0s.
            lore.add(ChatColor.GRAY + "Cooldown: " + ChatColor.YELLOW +
                    (koth.getRemainingCooldown() / 1000L) + "s");
        }

        lore.add(ChatColor.GRAY + "Captures: " + ChatColor.AQUA + koth.getCurrentCaptures());
        // A limit of 0 or less is treated as "no limit" and the line is left out.
        if (koth.getMaxCaptures() > 0) {
            lore.add(ChatColor.GRAY + "Limit: " + ChatColor.WHITE + koth.getMaxCaptures());
        }

        // The count comes from the reward manager rather than the raw list size, unlike
        // createKothInfoItem, so the two screens can show different numbers for the same list.
        int rewardCount = plugin.getRewardManager().countValidRewards(koth.getRewards());
        lore.add(ChatColor.GRAY + "Rewards: " + ChatColor.YELLOW + rewardCount + " items");

        if (koth.isAutoRestart()) {
            lore.add(ChatColor.DARK_GREEN + "Auto-restart enabled");
        }

        if (koth.getPriority() > 1) {
            lore.add(ChatColor.YELLOW + "Priority: " + koth.getPriority());
        }

        lore.add("");
        lore.add(ChatColor.GRAY + "Coordinates:");
        lore.add(ChatColor.DARK_GRAY + "  " + koth.getMinX() + "," + koth.getMinY() + "," + koth.getMinZ());
        lore.add(ChatColor.DARK_GRAY + "  to " + koth.getMaxX() + "," + koth.getMaxY() + "," + koth.getMaxZ());
        lore.add(ChatColor.DARK_GRAY + "  Volume: " + koth.getVolume() + " blocks");

        // Null, empty and whitespace-only descriptions are all skipped, along with their heading.
        if (koth.getDescription() != null && !koth.getDescription().trim().isEmpty()) {
            lore.add("");
            lore.add(ChatColor.LIGHT_PURPLE + "Description:");
            lore.add(ChatColor.GRAY + koth.getDescription());
        }

        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to manage");

        return lore;
    }

    /**
     * Status text with the same precedence as the material and name, plus a COMPLETED state. That
     * state is reached only when the KOTH is active, not in cooldown, has no capturer and
     * isAtMaxCaptures() is true.
     */
    private String getStatusDisplay(KD koth) {
        if (!koth.isActive()) {
            return ChatColor.RED + "INACTIVE";
        } else if (koth.isCooldownActive()) {
            return ChatColor.YELLOW + "COOLDOWN";
        } else if (koth.getCurrentCapturer() != null) {
            return ChatColor.GOLD + "CAPTURING";
        } else if (koth.isAtMaxCaptures()) {
            return ChatColor.DARK_RED + "COMPLETED";
        } else {
            return ChatColor.GREEN + "AVAILABLE";
        }
    }

    /**
     * Back always goes at slot 49. The arrows are added only when a neighbouring page exists, so
     * on a single page both corner slots keep their black border pane.
     */
    private void addNavigationItems(Inventory gui, int page, int totalPages) {
        ItemStack back = createItem(Material.ARROW,
                ChatColor.YELLOW + "Back",
                Arrays.asList(ChatColor.GRAY + "Return to main menu"));
        gui.setItem(49, back);

        // The lore shows the previous page's 1-based number, which equals the current 0-based
        // index. On index 2 it reads "Page 2".
        if (page > 0) {
            ItemStack prev = createItem(Material.SPECTRAL_ARROW,
                    ChatColor.GREEN + "Previous",
                    Arrays.asList(ChatColor.GRAY + "Page " + page));
            gui.setItem(45, prev);
        }

        // The next page's 1-based number is page + 2. On index 0 of 3 pages it reads "Page 2"; on
        // the last page this button is absent.
        if (page < totalPages - 1) {
            ItemStack next = createItem(Material.SPECTRAL_ARROW,
                    ChatColor.GREEN + "Next",
                    Arrays.asList(ChatColor.GRAY + "Page " + (page + 2)));
            gui.setItem(53, next);
        }
    }

    /**
     * The statistics cover every KOTH in the map, not just the current page. Active and cooldown
     * are counted separately, so a KOTH can add to both.
     */
    private void addInfoItem(Inventory gui, Map<String, KD> koths, int page, int totalPages) {
        int activeCount = (int) koths.values().stream().filter(KD::isActive).count();
        int cooldownCount = (int) koths.values().stream().filter(KD::isCooldownActive).count();
        int totalCaptures = koths.values().stream().mapToInt(KD::getCurrentCaptures).sum();

        List<String> lore = Arrays.asList(
                ChatColor.GRAY + "Total: " + ChatColor.WHITE + koths.size(),
                ChatColor.GRAY + "Active: " + ChatColor.GREEN + activeCount,
                ChatColor.GRAY + "Cooldown: " + ChatColor.YELLOW + cooldownCount,
                ChatColor.GRAY + "Captures: " + ChatColor.AQUA + totalCaptures,
                ChatColor.GRAY + "Page: " + ChatColor.WHITE + (page + 1) + "/" + totalPages
        );

        ItemStack info = createItem(Material.BOOK,
                ChatColor.AQUA + "KOTH Statistics",
                lore);
        gui.setItem(4, info);
    }

    /**
     * Opens the management screen for one KOTH. An unknown name sends the player a chat message
     * and opens nothing.
     */
    public void openKothAdminMenu(Player player, String kothName) {
        KD koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) {
            player.sendMessage(ChatColor.RED + "KOTH not found.");
            return;
        }

        Inventory gui = Bukkit.createInventory(null, 54,
                ChatColor.GOLD + "Manage - " + kothName);

        setupBorder(gui);

        // Layout: info at the top centre; buttons at 10, 12, 14 and 16 in row 1, at 20, 22 and 24
        // in row 2, and delete at 40 in row 4. All of them are inside the grid, so none replaces a
        // border pane except the info and back items.
        gui.setItem(4, createKothInfoItem(koth, kothName));

        gui.setItem(10, createStartStopItem(koth));
        gui.setItem(12, createTimeItem(koth));
        gui.setItem(14, createTimeScheduleItem(koth, kothName));
        gui.setItem(16, createRewardItem(koth));
        gui.setItem(20, createDisplayItem(koth, kothName));
        gui.setItem(22, createAutoRestartItem(koth));
        gui.setItem(24, createGlowItem(koth));
        gui.setItem(40, createDeleteItem(koth));

        gui.setItem(49, createItem(Material.ARROW,
                ChatColor.YELLOW + "Back",
                Arrays.asList(ChatColor.GRAY + "Return to KOTHs list")));

        player.openInventory(gui);
    }

    /**
     * Summarises the schedule for this KOTH name. It reports ENABLED only when a scheduler exists
     * and reports itself enabled; a missing scheduler reads as DISABLED.
     */
    private ItemStack createTimeScheduleItem(KD koth, String kothName) {
        T scheduler = plugin.getTimeManager().getScheduler(kothName);
        boolean hasSchedule = scheduler != null && scheduler.isEnabled();
        List<String> lore = new ArrayList<>();
        lore.add("");
        if (hasSchedule) {
            lore.add(ChatColor.GRAY + "Status: " + ChatColor.GREEN + "ENABLED");
            lore.add(ChatColor.GRAY + "Active days: " + ChatColor.WHITE + getActiveDaysCount(scheduler));
            lore.add(ChatColor.GRAY + "Total times: " + ChatColor.WHITE + scheduler.getTotalScheduledTimes());
            // getNextActivation may return null, in which case the "Next" line is simply omitted.
            String next = scheduler.getNextActivation();
            if (next != null) {
                lore.add(ChatColor.GRAY + "Next: " + ChatColor.YELLOW + next);
            }
        } else {
            lore.add(ChatColor.GRAY + "Status: " + ChatColor.RED + "DISABLED");
        }
        lore.add("");
        lore.add(ChatColor.GRAY + "Configure time-based");
        lore.add(ChatColor.GRAY + "auto-start schedule");
        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to configure");
        return createItem(Material.REPEATER,
                ChatColor.GOLD + "Configure Time Schedule",
                lore);
    }

    /**
     * Counts weekdays with at least one scheduled time, giving a value from 0 to 7.
     */
    private int getActiveDaysCount(T scheduler) {
        int count = 0;
        for (DayOfWeek day : DayOfWeek.values()) {
            if (scheduler.hasTimes(day)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Opens the weekly schedule editor: current day, time and zone at the top, an enable toggle in
     * the top-right slot and one button per weekday in row 2.
     */
    public void openTimeScheduleMenu(Player player, String kothName) {
        Inventory gui = Bukkit.createInventory(null, 54,
                ChatColor.GOLD + "Time Schedule - " + kothName);
        setupBorder(gui);
        T scheduler = plugin.getTimeManager().getScheduler(kothName);
        // Unlike the summary button, this menu creates a scheduler when none exists, using the
        // configured time zone. Opening it therefore registers a scheduler for the KOTH name as a
        // side effect.
        if (scheduler == null) {
            String timeZone = plugin.getConfigManager().getTimeZone();
            scheduler = plugin.getTimeManager().getOrCreateScheduler(kothName, timeZone);
        }
        // Day names are forced to English regardless of server locale, matching the other English
        // labels.
        String currentDay = scheduler.getCurrentDay().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        String currentTime = scheduler.getCurrentTime();
        List<String> infoLore = Arrays.asList(
                "",
                ChatColor.GRAY + "Current day: " + ChatColor.WHITE + currentDay,
                ChatColor.GRAY + "Current time: " + ChatColor.WHITE + currentTime,
                ChatColor.GRAY + "Timezone: " + ChatColor.YELLOW + scheduler.getTimeZone().getId(),
                ""
        );
        gui.setItem(4, createItem(Material.CLOCK,
                ChatColor.AQUA + "Current Time", infoLore));
        boolean isEnabled = scheduler.isEnabled();
        ItemStack toggle = createItem(
                isEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                isEnabled ? ChatColor.GREEN + "Schedule ENABLED" : ChatColor.RED + "Schedule DISABLED",
                Arrays.asList(
                        "",
                        ChatColor.GRAY + "Status: " + (isEnabled ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"),
                        "",
                        ChatColor.YELLOW + "Click to " + (isEnabled ? "disable" : "enable")
                )
        );
        gui.setItem(8, toggle);
        // DayOfWeek.values() runs Monday to Sunday, so Monday lands in slot 19 and Sunday in slot
        // 25; the seven slots match the seven days exactly.
        DayOfWeek[] days = DayOfWeek.values();
        int[] slots = {19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < days.length; i++) {
            DayOfWeek day = days[i];
            gui.setItem(slots[i], createDayItem(day, scheduler));
        }
        gui.setItem(49, createItem(Material.ARROW,
                ChatColor.YELLOW + "Back", null));
        player.openInventory(gui);
    }

    /**
     * Lime with a bullet list of times when the day has any, red with "No times scheduled"
     * otherwise. The colour comes from hasTimes and the list from getTimes, so both calls are
     * assumed to agree.
     */
    private ItemStack createDayItem(DayOfWeek day, T scheduler) {
        boolean hasTimes = scheduler.hasTimes(day);
        Material material = hasTimes ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
        String dayName = day.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        List<String> lore = new ArrayList<>();
        lore.add("");
        List<String> times = scheduler.getTimes(day);
        if (!times.isEmpty()) {
            lore.add(ChatColor.GRAY + "Scheduled times:");
            for (String time : times) {
                lore.add(ChatColor.DARK_GRAY + "  \u2022 " + ChatColor.WHITE + time);
            }
        } else {
            lore.add(ChatColor.GRAY + "No times scheduled");
        }
        lore.add("");
        lore.add(ChatColor.YELLOW + "Left-click: Add time");
        // The clear hint is offered only for days that already have times.
        if (hasTimes) {
            lore.add(ChatColor.YELLOW + "Right-click: Clear all");
        }
        return createItem(material,
                ChatColor.GOLD + dayName, lore);
    }

    /**
     * Rounds down to the largest whole unit, and adds the plural "s" only above 1. For example, 45
     * gives "45 seconds", 90 gives "1 minute", 300 gives "5 minutes" and 5400 gives "1 hour".
     */
    private String formatTime(int seconds) {
        if (seconds < 60) {
            return seconds + " seconds";
        } else if (seconds < 3600) {
            int minutes = seconds / 60;
            return minutes + " minute" + (minutes > 1 ? "s" : "");
        } else {
            int hours = seconds / 3600;
            return hours + " hour" + (hours > 1 ? "s" : "");
        }
    }

    /**
     * The header of the management screen. Unlike the list entry, its reward count is the raw list
     * size, which includes any null entries.
     */
    private ItemStack createKothInfoItem(KD koth, String kothName) {
        List<String> lore = new ArrayList<>();

        lore.add("");
        lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + koth.getWorldName());
        lore.add(ChatColor.GRAY + "Coordinates:");
        lore.add(ChatColor.DARK_GRAY + "  " + koth.getMinX() + "," + koth.getMinY() + "," + koth.getMinZ());
        lore.add(ChatColor.DARK_GRAY + "  to " + koth.getMaxX() + "," + koth.getMaxY() + "," + koth.getMaxZ());
        lore.add(ChatColor.GRAY + "Capture: " + ChatColor.WHITE + koth.getCaptureTime() + "s");
        lore.add(ChatColor.GRAY + "Status: " + getStatusDisplay(koth));

        if (koth.getCurrentCapturer() != null) {
            Player capturer = koth.getCurrentCapturerPlayer();
            lore.add(ChatColor.GRAY + "Capturing: " + ChatColor.AQUA +
                    (capturer != null ? capturer.getName() : "Nobody"));
            lore.add(ChatColor.GRAY + "Remaining: " + ChatColor.WHITE + koth.getRemainingTime() + "s");
        }

        lore.add(ChatColor.GRAY + "Captures: " + ChatColor.AQUA + koth.getCurrentCaptures());
        if (koth.getMaxCaptures() > 0) {
            lore.add(ChatColor.GRAY + "Limit: " + ChatColor.WHITE + koth.getMaxCaptures());
        }
        lore.add(ChatColor.GRAY + "Rewards: " + ChatColor.YELLOW + koth.getRewards().size() + " items");

        if (koth.getPriority() > 1) {
            lore.add(ChatColor.YELLOW + "Priority: " + koth.getPriority());
        }

        return createItem(Material.NETHER_STAR,
                ChatColor.AQUA + kothName, lore);
    }

    /**
     * The colour shows the action, not the state: an active KOTH gets a red "Stop" button, and an
     * inactive one a lime "Start".
     */
    private ItemStack createStartStopItem(KD koth) {
        Material material = koth.isActive() ? Material.RED_CONCRETE : Material.LIME_CONCRETE;
        String text = koth.isActive() ? "Stop KOTH" : "Start KOTH";
        ChatColor color = koth.isActive() ? ChatColor.RED : ChatColor.GREEN;

        List<String> lore = Arrays.asList(
                "",
                ChatColor.GRAY + "Current: " + getStatusDisplay(koth),
                "",
                ChatColor.YELLOW + "Click to " + (koth.isActive() ? "stop" : "start")
        );

        return createItem(material, color + text, lore);
    }

    private ItemStack createTimeItem(KD koth) {
        List<String> lore = Arrays.asList(
                "",
                ChatColor.GRAY + "Current: " + ChatColor.WHITE + koth.getCaptureTime() + " seconds",
                "",
                ChatColor.YELLOW + "Click to configure time"
        );

        return createItem(Material.CLOCK,
                ChatColor.YELLOW + "Configure Time", lore);
    }

    /**
     * Shows the valid-reward count plus a preview of up to three entries.
     */
    private ItemStack createRewardItem(KD koth) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + "Rewards: " + ChatColor.WHITE +
                plugin.getRewardManager().countValidRewards(koth.getRewards()) + " items");

        if (!koth.getRewards().isEmpty()) {
            lore.add("");
            // Only the first three list positions are checked. A null among them is skipped
            // without pulling in a later item, so the preview can list fewer than three.
            for (int i = 0; i < Math.min(3, koth.getRewards().size()); i++) {
                ItemStack reward = koth.getRewards().get(i);
                if (reward != null) {
                    // Uses the custom display name when there is one; otherwise it uses the
                    // material name in lower case with underscores turned into spaces, so
                    // DIAMOND_SWORD becomes "diamond sword".
                    String name = reward.hasItemMeta() && reward.getItemMeta().hasDisplayName() ?
                            reward.getItemMeta().getDisplayName() :
                            reward.getType().name().toLowerCase().replace('_', ' ');
                    lore.add(ChatColor.DARK_GRAY + "\u2022 " + ChatColor.GRAY + reward.getAmount() + "x " + name);
                }
            }
            // The remainder counts list positions, nulls included. For example, 5 entries give
            // "... and 2 more".
            if (koth.getRewards().size() > 3) {
                lore.add(ChatColor.DARK_GRAY + "... and " + (koth.getRewards().size() - 3) + " more");
            }
        }

        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to manage rewards");

        return createItem(Material.CHEST,
                ChatColor.GOLD + "Configure Rewards", lore);
    }

    /**
     * Reads the enabled flag and the display type from the boss bar manager by KOTH name, not from
     * the KD object.
     */
    private ItemStack createDisplayItem(KD koth, String kothName) {
        boolean displayEnabled = plugin.getKothManager().getBossBarManager().isDisplayEnabledForKoth(kothName);
        Boss.DisplayType currentType = plugin.getKothManager().getBossBarManager().getDisplayTypeForKoth(kothName);

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + "Status: " +
                (displayEnabled ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"));
        lore.add(ChatColor.GRAY + "Type: " + ChatColor.YELLOW + getDisplayTypeName(currentType));
        lore.add("");
        lore.add(ChatColor.GRAY + "\u2022 " + ChatColor.WHITE + "Left click" + ChatColor.GRAY + ": Toggle");
        lore.add(ChatColor.GRAY + "\u2022 " + ChatColor.WHITE + "Right click" + ChatColor.GRAY + ": Change type");
        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to configure");

        return createItem(Material.ENDER_EYE,
                ChatColor.LIGHT_PURPLE + "Configure Display", lore);
    }

    /**
     * A value of 0 or below shows DISABLED; a positive value is put through formatTime, so 600
     * shows as "10 minutes".
     */
    private ItemStack createAutoRestartItem(KD koth) {
        List<String> lore = Arrays.asList(
                "",
                ChatColor.GRAY + "Current: " + (koth.getAutoRestartTime() > 0
                        ? ChatColor.WHITE + formatTime(koth.getAutoRestartTime()) : ChatColor.RED + "DISABLED"),
                "",
                ChatColor.GRAY + "Restart delay after a capture",
                ChatColor.GRAY + "Type 0 in chat to disable",
                "",
                ChatColor.YELLOW + "Click to configure"
        );

        return createItem(Material.EXPERIENCE_BOTTLE,
                ChatColor.AQUA + "Configure Auto-restart", lore);
    }

    /**
     * The label flips with the current flag, so a click hint always names the opposite of the
     * present state.
     */
    private ItemStack createGlowItem(KD koth) {
        boolean glowEnabled = koth.isGlowEnabled();

        List<String> lore = Arrays.asList(
                "",
                ChatColor.GRAY + "Status: " + (glowEnabled ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"),
                "",
                ChatColor.GRAY + "Glowing effect for capturing players",
                "",
                ChatColor.YELLOW + "Click to " + (glowEnabled ? "disable" : "enable")
        );

        return createItem(Material.GLOWSTONE,
                ChatColor.YELLOW + "Configure Glow", lore);
    }

    private ItemStack createDeleteItem(KD koth) {
        List<String> lore = Arrays.asList(
                "",
                ChatColor.GRAY + "Permanently delete this KOTH",
                ChatColor.RED + "This cannot be undone!",
                "",
                ChatColor.YELLOW + "Click to delete"
        );

        return createItem(Material.BARRIER,
                ChatColor.RED + "Delete KOTH", lore);
    }

    /**
     * Names for three known display types; any other constant, including ones added to
     * Boss.DisplayType later, shows as "Unknown".
     */
    private String getDisplayTypeName(Boss.DisplayType type) {
        switch (type) {
            case BOSSBAR_NORMAL:
                return "Normal BossBar";
            case ACTIONBAR_ANIMATED:
                return "Animated ActionBar";
            case ACTIONBAR_STYLED:
                return "Styled ActionBar";
            default:
                return "Unknown";
        }
    }

    /**
     * Opens a 3-row display editor with a toggle at slot 11, a type selector at 13 and back at 22.
     * An unknown KOTH returns silently, unlike the management menu, which sends a message.
     */
    public void openDisplayConfigMenu(Player player, String kothName) {
        KD koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;

        Inventory gui = Bukkit.createInventory(null, 27,
                ChatColor.GOLD + "Display - " + kothName);

        ItemStack border = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Same frame condition as the main menu, but in a single grey pane with no pattern or
        // corner colour.
        for (int i = 0; i < 27; i++) {
            if (i < 9 || i > 17 || i % 9 == 0 || i % 9 == 8) {
                gui.setItem(i, border);
            }
        }

        boolean isEnabled = plugin.getKothManager().getBossBarManager().isDisplayEnabledForKoth(kothName);
        ItemStack toggle = createItem(
                isEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                isEnabled ? ChatColor.GREEN + "Display ENABLED" : ChatColor.RED + "Display DISABLED",
                Arrays.asList(
                        "",
                        ChatColor.GRAY + "Current: " + (isEnabled ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"),
                        "",
                        ChatColor.YELLOW + "Click to " + (isEnabled ? "disable" : "enable")
                )
        );

        ItemStack type = createItem(Material.PAINTING,
                ChatColor.YELLOW + "Display Type",
                createDisplayTypeLore(kothName)
        );

        ItemStack back = createItem(Material.ARROW,
                ChatColor.YELLOW + "Back", null);

        gui.setItem(11, toggle);
        gui.setItem(13, type);
        gui.setItem(22, back);

        player.openInventory(gui);
    }

    /**
     * Lists every Boss.DisplayType constant using its own getDisplayName, with the current one
     * highlighted; the "Current" line uses the local names from getDisplayTypeName instead.
     */
    private List<String> createDisplayTypeLore(String kothName) {
        List<String> lore = new ArrayList<>();
        lore.add("");

        Boss.DisplayType currentType = plugin.getKothManager().getBossBarManager().getDisplayTypeForKoth(kothName);

        lore.add(ChatColor.GRAY + "Current: " + ChatColor.YELLOW + getDisplayTypeName(currentType));
        lore.add("");

        for (Boss.DisplayType type : Boss.DisplayType.values()) {
            // Raw formatting-code strings rather than ChatColor constants, picking one colour for
            // the selected type and another for the rest.
            String color = type == currentType ? "\u00A7a" : "\u00A77";
            lore.add(color + "\u2022 " + type.getDisplayName());
        }

        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to change type");

        return lore;
    }

    /**
     * Opens a 45-slot (5-row) preset picker for capture time: seven paper presets, a custom-time
     * book at 24 and back at 40.
     */
    public void openTimeConfigMenu(Player player, String kothName) {
        Inventory gui = Bukkit.createInventory(null, 45,
                ChatColor.GOLD + "Time - " + kothName);

        ItemStack border = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < 45; i++) {
            // i > 35 selects the whole bottom row (36 to 44); together with the top row and both
            // side columns this forms the frame.
            if (i < 9 || i > 35 || i % 9 == 0 || i % 9 == 8) {
                gui.setItem(i, border);
            }
        }

        // Three parallel arrays that must keep the same length and order. Entry i pairs a value in
        // seconds with its short label and slot, for example 300 with "5m" in slot 14. Slot 13 is
        // skipped, so row 1 shows three presets, a gap, then three more.
        int[] times = {30, 60, 120, 300, 600, 900, 1800};
        String[] timeNames = {"30s", "1m", "2m", "5m", "10m", "15m", "30m"};
        int[] slots = {10, 11, 12, 14, 15, 16, 20};

        for (int i = 0; i < times.length; i++) {
            List<String> lore = Arrays.asList(
                    "",
                    ChatColor.GRAY + "Set to: " + ChatColor.WHITE + times[i] + " seconds",
                    "",
                    ChatColor.YELLOW + "Click to apply"
            );

            gui.setItem(slots[i], createItem(Material.PAPER,
                    ChatColor.YELLOW + timeNames[i], lore));
        }

        ItemStack custom = createItem(Material.WRITABLE_BOOK,
                ChatColor.AQUA + "Custom Time",
                Arrays.asList(
                        "",
                        ChatColor.GRAY + "Type custom time in chat",
                        "",
                        ChatColor.YELLOW + "Click to activate"
                ));

        ItemStack back = createItem(Material.ARROW,
                ChatColor.YELLOW + "Back", null);

        gui.setItem(24, custom);
        gui.setItem(40, back);

        player.openInventory(gui);
    }

    /**
     * Shows the KOTH's rewards as real items in the inner grid, with an info book at 4, back at 49
     * and a clear button at 50. An unknown name returns without opening anything.
     */
    public void openRewardConfigMenu(Player player, String kothName) {
        KD koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;

        Inventory gui = Bukkit.createInventory(null, 54,
                ChatColor.GOLD + "Rewards - " + kothName);

        setupBorder(gui);

        List<ItemStack> rewards = koth.getRewards();
        // Reward i goes into REWARD_SLOTS[i], so at most 28 rewards are shown. Entries beyond
        // index 27 never appear, and null entries leave a gap at their position.
        for (int i = 0; i < REWARD_SLOTS.length; i++) {
            int slot = REWARD_SLOTS[i];

            if (i < rewards.size() && rewards.get(i) != null) {
                // Shows a clone, so the ItemStack in the inventory is a separate object from the
                // one in the KOTH's list.
                gui.setItem(slot, rewards.get(i).clone());
            } else {
                // Explicitly empties every unused grid slot, so the grid holds only rewards.
                gui.setItem(slot, new ItemStack(Material.AIR));
            }
        }

        int validRewards = plugin.getRewardManager().countValidRewards(rewards);

        List<String> infoLore = Arrays.asList(
                ChatColor.GRAY + "KOTH: " + ChatColor.WHITE + kothName,
                ChatColor.GRAY + "Rewards: " + ChatColor.YELLOW + validRewards,
                "",
                ChatColor.GRAY + "\u2022 " + ChatColor.WHITE + "Shift+Click" + ChatColor.GRAY + " to add items",
                ChatColor.GRAY + "\u2022 Drag items to add",
                ChatColor.GRAY + "\u2022 Items auto-save"
        );

        ItemStack info = createItem(Material.ENCHANTED_BOOK,
                ChatColor.AQUA + "Rewards Info", infoLore);

        ItemStack clear = createItem(Material.RED_CONCRETE,
                ChatColor.RED + "Clear All",
                Arrays.asList(
                        "",
                        ChatColor.GRAY + "Delete all rewards",
                        ChatColor.RED + "Cannot be undone!",
                        "",
                        ChatColor.YELLOW + "Click to confirm"
                ));

        ItemStack back = createItem(Material.ARROW,
                ChatColor.YELLOW + "Back", null);

        gui.setItem(4, info);
        // Slot 50 lies in the bottom border, outside REWARD_SLOTS, so no reward is hidden under it.
        gui.setItem(50, clear);
        gui.setItem(49, back);

        player.openInventory(gui);
    }

    /**
     * Builds a named item. A null lore leaves the item without lore, while an empty string passed
     * as a lore line shows as a blank spacer line.
     */
    private ItemStack createItem(Material material, String displayName, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        // Bukkit returns no meta for materials such as AIR; in that case the bare item is returned
        // with no name or lore.
        if (meta != null) {
            meta.setDisplayName(displayName);
            if (lore != null) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }

        return item;
    }
}
