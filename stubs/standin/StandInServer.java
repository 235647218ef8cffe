// Stand-in server (no registry serves a Minecraft server): enables KothWars from its plugin.yml
// in a server folder, beside the stand-ins of PlaceholderAPI, Vault and a clan plug-in, runs
// ticks in real time and reads console lines that play the players (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.milkbowl.vault.Vault;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> knownPlayers = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<StandInBossBar> bossBars = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final ClanPlugin clans = new ClanPlugin();
    private ModrinthStandIn modrinth;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            for (String line : message.split("\n")) {
                print(ChatColor.stripColor(line));
            }
        }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        worlds.put("world", new StandInWorld("world", this));
        worlds.put("world_nether", new StandInWorld("world_nether", this));
    }

    /** Prints one line of output and keeps it, so tests can read what was shown. */
    public synchronized void print(String line) {
        output.add(line);
        out.println(line);
    }

    public List<String> getOutput() { return output; }

    public boolean printed(String text) {
        return output.stream().anyMatch(line -> line.contains(text));
    }

    /** Loads and enables the stand-in plug-ins, then KothWars from the plugin.yml it ships. */
    public void start() {
        Bukkit.setServer(this);
        folder.mkdirs();
        try {
            File opsFile = new File(folder, "ops.txt");
            if (opsFile.exists()) {
                ops.addAll(Files.readAllLines(opsFile.toPath()));
            }
        } catch (IOException e) {
            print("[Server] Cannot read ops.txt: " + e.getMessage());
        }
        load(new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "2.11.6", PlaceholderAPIPlugin.class.getName()));
        load(new Vault(), new PluginDescriptionFile("Vault", "1.7.3", Vault.class.getName()));
        load(clans, new PluginDescriptionFile("UltimateClans", "1.0", ClanPlugin.class.getName()));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            load(plugin, description);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the plug-in from plugin.yml", e);
        }
        for (JavaPlugin plugin : loaded) {
            print("[Server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            pluginManager.enablePlugin(plugin);
        }
    }

    private void load(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()));
        for (String name : description.getCommands().keySet()) {
            // Only each command's own name is registered. Bukkit also registers the aliases from
            // plugin.yml and a form prefixed with the plug-in name and a colon, so those lookups
            // fail here.
            commands.put(name.toLowerCase(), new PluginCommand(name, plugin));
        }
        pluginManager.add(plugin);
        loaded.add(plugin);
    }

    /** Disables the plug-ins, last enabled first. */
    public void stop() {
        for (Player player : getOnlinePlayers()) {
            quit(player.getName());
        }
        for (int i = loaded.size() - 1; i >= 0; i--) {
            print("[Server] Disabling " + loaded.get(i).getName());
            pluginManager.disablePlugin(loaded.get(i));
        }
        if (modrinth != null) {
            modrinth.stop();
        }
    }

    public JavaPlugin getPlugin(String name) { return (JavaPlugin) pluginManager.getPlugin(name); }

    public ClanPlugin getClans() { return clans; }

    public List<StandInBossBar> getBossBars() { return bossBars; }

    public StandInWorld getStandInWorld(String name) { return worlds.get(name); }

    /** Runs ticks at once, without waiting, for tests. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Runs the server for that long, 20 ticks a second, in real time. */
    public void waitSeconds(double seconds) {
        long ticks = Math.round(seconds * 20);
        long start = System.nanoTime();
        for (long i = 1; i <= ticks; i++) {
            scheduler.tick();
            sleepUntil(start + i * 50_000_000L);
        }
    }

    /** Runs ticks in real time until the condition holds or the time is up; tells which. */
    public boolean waitUntil(BooleanSupplier condition, double maxSeconds) {
        long end = System.nanoTime() + (long) (maxSeconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            waitSeconds(0.05);
        }
        return true;
    }

    private static void sleepUntil(long nanoTime) {
        long left = nanoTime - System.nanoTime();
        if (left > 0) {
            try {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    boolean isOp(String name) { return ops.contains(name.toLowerCase()); }

    /** A permission's default from the plug-ins' plugin.yml; one declared nowhere is for operators. */
    boolean defaultPermission(String permission, boolean op) {
        for (JavaPlugin plugin : loaded) {
            Map<String, Object> declared = plugin.getDescription().getPermissions().get(permission);
            if (declared != null) {
                String def = String.valueOf(declared.getOrDefault("default", "op")).toLowerCase();
                // Only true, op and not op are recognised; any other value, such as notop, !op,
                // isop or false, grants nothing whatever op is. Bukkit also reads those other
                // spellings, and notop and !op grant the permission to non-operators.
                return def.equals("true") || (def.equals("op") && op) || (def.equals("not op") && !op);
            }
        }
        return op;
    }

    // ---- the console ----

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        server.print("[Server] Done. Type lines (join Alex, say Alex /koth, koth list, wait 5, stop...).");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("stop")) {
                break;
            }
            server.handle(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Handles one console line, then runs ticks until the runTask tasks it started have run. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        try {
            if (!handleOwnLine(words)) {
                dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("[Server] " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        scheduler.tick();
        // A task handed on by another one-off task also runs before the next line, as it would
        // while a player types.
        for (int i = 0; i < 20 && scheduler.hasOneOffDueNextTick(); i++) {
            scheduler.tick();
        }
    }

    private boolean handleOwnLine(String[] w) {
        switch (w[0].toLowerCase()) {
            case "join":
                join(w[1]);
                return true;
            case "quit":
                quit(w[1]);
                return true;
            case "op":
                ops.add(w[1].toLowerCase());
                try {
                    Files.write(new File(folder, "ops.txt").toPath(), ops);
                } catch (IOException e) {
                    print("[Server] Cannot save ops.txt: " + e.getMessage());
                }
                print("[Server] Made " + w[1] + " a server operator");
                return true;
            case "move":
                move(w[1], null, w, 2);
                return true;
            case "tp":
                move(w[1], w.length == 6 ? w[2] : null, w, w.length == 6 ? 3 : 2);
                return true;
            case "say":
                say(w[1], String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                return true;
            case "give":
                player(w[1]).getInventory().addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1));
                return true;
            case "hold":
                player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                return true;
            case "left":
            case "right":
                interact(w[1], w[0].equalsIgnoreCase("left"), w);
                return true;
            case "click":
                click(w[1], Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
                return true;
            case "drag":
                drag(w[1], Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray());
                return true;
            case "close":
                player(w[1]).closeInventory();
                return true;
            case "look":
                for (String text : player(w[1]).describe()) {
                    print("[look " + w[1] + "] " + text);
                }
                return true;
            case "clan":
                clans.setTag(w[1], w[2]);
                return true;
            case "papi":
                print("[papi] " + PlaceholderAPI.setPlaceholders(player(w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length))));
                return true;
            case "modrinth":
                modrinth(w[1], String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                return true;
            case "wait":
                waitSeconds(Double.parseDouble(w[1]));
                return true;
            default:
                return false;
        }
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = knownPlayers.get(name.toLowerCase());
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = knownPlayers.computeIfAbsent(name.toLowerCase(),
                n -> new StandInPlayer(this, name, new Location(worlds.get("world"), 0.5, 64, 0.5)));
        player.setOnline(true);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) {
            print("[Server] " + event.getJoinMessage());
        }
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = player(name);
        PlayerQuitEvent event = new PlayerQuitEvent(player, name + " left the game");
        pluginManager.callEvent(event);
        player.closeInventory();
        player.setOnline(false);
        bossBars.forEach(bar -> bar.removePlayer(player));
        if (event.getQuitMessage() != null) {
            print("[Server] " + event.getQuitMessage());
        }
    }

    private void move(String name, String worldName, String[] w, int from) {
        StandInPlayer player = player(name);
        World world = worldName == null ? player.getWorld() : getWorld(worldName);
        if (world == null) {
            throw new IllegalArgumentException("No world named " + worldName);
        }
        Location to = new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
        PlayerMoveEvent event = w[0].equalsIgnoreCase("tp")
                ? new PlayerTeleportEvent(player, player.getLocation(), to) : new PlayerMoveEvent(player, player.getLocation(), to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.setLocation(event.getTo());
        }
    }

    public void say(String name, String text) {
        StandInPlayer player = player(name);
        if (text.startsWith("/")) {
            print("[Server] " + name + " issued server command: " + text);
            // The command goes straight to dispatch; Bukkit first fires a
            // PlayerCommandPreprocessEvent, which a plug-in could cancel or rewrite, and that
            // event is not fired here.
            dispatchCommand(player, text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new LinkedHashSet<>(getOnlinePlayers()));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The shown line is always "<name> message". The event's format and the player's
            // display name are ignored, whereas Bukkit formats the chat line with the event's
            // format.
            String line = "<" + name + "> " + event.getMessage();
            event.getRecipients().forEach(p -> ((StandInPlayer) p).receive(line, false));
            print("[chat] " + line);
        }
    }

    private void interact(String name, boolean left, String[] w) {
        StandInPlayer player = player(name);
        boolean block = w.length >= 5;
        Action action = left ? (block ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR)
                : (block ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
        StandInWorld world = (StandInWorld) player.getWorld();
        pluginManager.callEvent(new PlayerInteractEvent(player, action, player.getInventory().getItemInMainHand(),
                block ? world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])) : null));
    }

    /** A click on a raw slot of the open menu; uncancelled, it moves items as the game does. */
    public void click(String name, int rawSlot, String how) {
        StandInPlayer player = player(name);
        InventoryView view = player.getOpenMenu();
        if (view == null || rawSlot < 0 || rawSlot >= view.countSlots()) {
            throw new IllegalArgumentException(name + " has no menu open with slot " + rawSlot);
        }
        ClickType type = how.equalsIgnoreCase("shift") ? ClickType.SHIFT_LEFT : how.equalsIgnoreCase("right") ? ClickType.RIGHT : ClickType.LEFT;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        pluginManager.callEvent(event);
        if (event.isCancelled() || player.getOpenMenu() != view) {
            return;
        }
        ItemStack slot = view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        if (type.isShiftClick()) {
            if (slot != null) {
                Inventory other = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                view.setItem(rawSlot, other.addItem(slot.clone()).get(0));
            }
        } else if (type == ClickType.RIGHT && cursor == null && slot != null) {
            ItemStack half = slot.clone();
            half.setAmount((slot.getAmount() + 1) / 2);
            slot.setAmount(slot.getAmount() - half.getAmount());
            view.setItem(rawSlot, slot.getAmount() > 0 ? slot : null);
            view.setCursor(half);
        } else if (type == ClickType.RIGHT && cursor != null && (slot == null || slot.isSimilar(cursor))) {
            ItemStack placed = cursor.clone();
            // The slot grows by one with no check against the item's maximum stack size, whereas
            // the game refuses to place beyond a full stack.
            placed.setAmount(slot == null ? 1 : slot.getAmount() + 1);
            view.setItem(rawSlot, placed);
            cursor.setAmount(cursor.getAmount() - 1);
            view.setCursor(cursor.getAmount() > 0 ? cursor : null);
        } else if (cursor != null && slot != null && slot.isSimilar(cursor)) {
            int moved = Math.min(cursor.getAmount(), slot.getMaxStackSize() - slot.getAmount());
            slot.setAmount(slot.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            view.setCursor(cursor.getAmount() > 0 ? cursor : null);
        } else {
            view.setItem(rawSlot, cursor);
            view.setCursor(slot);
        }
    }

    /** The cursor's items spread evenly over raw slots that are empty or hold the same item. */
    public void drag(String name, int... rawSlots) {
        StandInPlayer player = player(name);
        InventoryView view = player.getOpenMenu();
        ItemStack cursor = view == null ? null : view.getCursor();
        if (cursor == null || rawSlots.length == 0) {
            throw new IllegalArgumentException(name + " holds nothing on the cursor to drag");
        }
        int each = Math.max(1, cursor.getAmount() / rawSlots.length);
        int left = cursor.getAmount();
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        for (int raw : rawSlots) {
            ItemStack slot = view.getItem(raw);
            if (left == 0 || (slot != null && !slot.isSimilar(cursor))) {
                continue;
            }
            ItemStack placed = cursor.clone();
            int amount = Math.min(each, left);
            // The slot's new amount is not capped at the maximum stack size, unlike in the game.
            // For example, 10 items dragged over a slot holding 60 of a 64-item stack would set 70
            // here.
            placed.setAmount((slot == null ? 0 : slot.getAmount()) + amount);
            added.put(raw, placed);
            left -= amount;
        }
        ItemStack newCursor = cursor.clone();
        newCursor.setAmount(left);
        InventoryDragEvent event = new InventoryDragEvent(view, left > 0 ? newCursor : null, cursor, false, added);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.getOpenMenu() == view) {
            added.forEach(view::setItem);
            view.setCursor(left > 0 ? newCursor : null);
        }
    }

    private void modrinth(String version, String changelog) {
        try {
            if (modrinth == null) {
                modrinth = new ModrinthStandIn();
            }
            modrinth.addVersion(version, changelog);
            print("[Server] Modrinth stand-in at " + modrinth.getAddress() + " lists " + version);
        } catch (IOException e) {
            print("[Server] Cannot start the Modrinth stand-in: " + e.getMessage());
        }
    }

    // ---- org.bukkit.Server ----

    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getVersion() { return "stand-in (MC: 1.20.4)"; }

    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public StandInServicesManager getServicesManager() { return servicesManager; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        knownPlayers.values().stream().filter(Player::isOnline).forEach(online::add);
        return online;
    }

    @Override
    public Player getPlayer(UUID id) {
        return knownPlayers.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(String name) {
        // An exact, case-insensitive name only. Bukkit's getPlayer(String) also falls back to an
        // online player whose name starts with the given text, so a partial name that would find a
        // player there gives null here.
        StandInPlayer player = knownPlayers.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : knownPlayers.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflinePlayer() {
            @Override
            public String getName() { return null; }

            @Override
            public UUID getUniqueId() { return id; }

            @Override
            public boolean isOnline() { return false; }
        };
    }

    @Override
    public World getWorld(String name) { return worlds.get(name); }

    @Override
    public int broadcastMessage(String message) {
        Collection<? extends Player> players = getOnlinePlayers();
        // Every online player receives the message, with no permission check. Bukkit's
        // broadcastMessage sends only to senders holding the bukkit.broadcast.user permission.
        players.forEach(p -> ((StandInPlayer) p).receive(message, false));
        for (String line : message.split("\n")) {
            print("[broadcast] " + ChatColor.stripColor(line));
        }
        return players.size();
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        StandInBossBar bar = new StandInBossBar(title, color, style);
        bossBars.removeIf(b -> b.getPlayers().isEmpty() || !b.isVisible());
        bossBars.add(bar);
        return bar;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size <= 0 || size > 54) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(size, title, owner);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            print("[Server] SEVERE: Unhandled exception executing '" + commandLine + "' in " + command.getPlugin().getName() + ": " + e);
            return false;
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
}
