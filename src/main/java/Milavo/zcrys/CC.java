/*
 * Handles the koth command. With no arguments a player gets the main menu GUI and any other sender
 * gets the help text; otherwise the first argument picks a handler. Each handler checks a
 * permission and the argument count, then joins the remaining arguments into a koth name. It then
 * calls the plugin's koth, selection, reward, config or time managers and reports the result.
 * Every message sent is looked up by key through ConfigManager.getFormattedMessage, with
 * placeholder and value pairs passed after the key.
 */
package Milavo.zcrys;

import Milavo.zcrys.unknown.UN;

import java.util.Arrays;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CC implements CommandExecutor {
    
    /**
     * Single access point for every manager used below; it is read on each call, never cached in
     * other fields.
     */
    private final KothWars plugin;
    private final GUI gui;
    
    public CC(KothWars plugin) {
        this.plugin = plugin;
        // Each command gets its own GUI instance, shared by every player who opens the menu.
        this.gui = new GUI(plugin);
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check comes before the help branch, so a player typing the bare command always gets
        // the menu and only non-player senders reach the help text below.
        if (sender instanceof Player && args.length == 0) {
            gui.openMainMenu((Player) sender);
            return true;
        }
        
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // The subcommand is matched case-insensitively. The koth name, the rest of the arguments
        // joined by spaces, is passed on exactly as typed.
        String subCommand = args[0].toLowerCase();
        
        // Unrecognised subcommands fall to the default branch. There a player gets the
        // unknown-command effects, and other senders get the unknown-command message.
        switch (subCommand) {
            case "help":
                sendHelp(sender);
                break;
            case "confirmcreate":
                handleConfirmCreate(sender);
                break;
            case "cancelcreate":
                handleCancelCreate(sender);
                break;
            case "start":
                handleStart(sender, args);
                break;
            case "stop":
                handleStop(sender, args);
                break;
            case "list":
                handleList(sender);
                break;
            case "info":
                handleInfo(sender, args);
                break;
            case "delete":
                handleDelete(sender, args);
                break;
            case "reload":
                handleReload(sender);
                break;
            default:
                if (sender instanceof Player) {
                    UN.showUnknownCommandEffects((Player) sender);
                } else {
                    sender.sendMessage(plugin.getConfigManager().getFormattedMessage("unknown-command"));
                }
                break;
        }
        
        // Returning true on every path stops Bukkit from echoing the command's usage string, since
        // each branch has already sent its own feedback.
        return true;
    }
    
    /**
     * Maneja el comando para confirmar la creación de un KoTH
     * @param sender Remitente del comando
     */
    private void handleConfirmCreate(CommandSender sender) {
        // Both conditions must pass. A console sender is refused even with kothwars.admin, because
        // confirmCreation takes a Player and the cast below depends on it.
        if (!(sender instanceof Player) || !sender.hasPermission("kothwars.admin")) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("no-permission"));
            return;
        }
        
        Player player = (Player) sender;
        plugin.getSelectionListener().confirmCreation(player);
    }
    
    /**
     * Maneja el comando para cancelar la creación de un KoTH
     * @param sender Remitente del comando
     */
    private void handleCancelCreate(CommandSender sender) {
        // Only the sender type is checked here; the cast to Player on the next lines relies on it.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("no-permission"));
            return;
        }
        
        Player player = (Player) sender;
        plugin.getSelectionListener().cancelCreation(player);
    }
    
    /**
     * Maneja el comando para iniciar un KoTH
     * @param sender Remitente del comando
     * @param args Argumentos del comando
     */
    private void handleStart(CommandSender sender, String[] args) {
        if (!sender.hasPermission("kothwars.admin")) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("no-permission"));
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-arguments", "%usage%", "/koth start <nombre>"));
            return;
        }
        
        // The name is every argument after the subcommand, joined by single spaces. For example,
        // "/koth start Desert Hill" gives args ["start", "Desert", "Hill"] and the name "Desert
        // Hill".
        String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        
        // A console sender is passed to startKoth as a null player. A false result is reported as
        // koth-not-found.
        if (plugin.getKothManager().startKoth(name, sender instanceof Player ? (Player) sender : null)) {
            // After a successful start, the koth is fetched again by the same name only to fill
            // %capture_time% in the confirmation.
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-started", 
                    "%koth_name%", name, 
                    "%capture_time%", String.valueOf(plugin.getKothManager().getKoth(name).getCaptureTime())));
        } else {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-not-found"));
        }
    }
    
    /**
     * Maneja el comando para detener un KoTH
     * @param sender Remitente del comando
     * @param args Argumentos del comando
     */
    private void handleStop(CommandSender sender, String[] args) {
        if (!sender.hasPermission("kothwars.admin")) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("no-permission"));
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-arguments", "%usage%", "/koth stop <nombre>"));
            return;
        }
        
        String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        
        // The stop is tagged ADMIN_COMMAND whether the sender is a player or the console (passed
        // as null). A false result is reported as koth-not-found.
        if (plugin.getKothManager().stopKoth(name, sender instanceof Player ? (Player) sender : null, KE.KothStopEvent.StopReason.ADMIN_COMMAND)) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-stopped", "%koth_name%", name));
        } else {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-not-found"));
        }
    }
    
    /**
     * Maneja el comando para listar todos los KoTHs
     * @param sender Remitente del comando
     */
    private void handleList(CommandSender sender) {
        if (!sender.hasPermission("kothwars.user")) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("no-permission"));
            return;
        }
        
        // An empty map sends no-koths-configured and no header. Otherwise the header is followed
        // by one line per koth, in the map's iteration order.
        Map<String, KD> koths = plugin.getKothManager().getAllKoths();
        
        if (koths.isEmpty()) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("no-koths-configured"));
            return;
        }
        
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-list-header"));
        
        for (KD koth : koths.values()) {
            // The status placeholder is itself a formatted config message, so status-active and
            // status-inactive are resolved before being inserted into koth-list-item.
            String status = koth.isActive() ? 
                    plugin.getConfigManager().getFormattedMessage("status-active") : 
                    plugin.getConfigManager().getFormattedMessage("status-inactive");
            
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-list-item", 
                    "%name%", koth.getName(), 
                    "%status%", status, 
                    "%time%", String.valueOf(koth.getCaptureTime())));
        }
    }
    
    /**
     * Maneja el comando para mostrar información de un KoTH
     * @param sender Remitente del comando
     * @param args Argumentos del comando
     */
    private void handleInfo(CommandSender sender, String[] args) {
        if (!sender.hasPermission("kothwars.user")) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("no-permission"));
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-arguments", "%usage%", "/koth info <nombre>"));
            return;
        }
        
        String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // A null lookup ends the command with koth-not-found before any info lines are sent.
        KD koth = plugin.getKothManager().getKoth(name);
        
        if (koth == null) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-not-found"));
            return;
        }
        
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-info-header", "%name%", koth.getName()));
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-info-world", "%world%", koth.getWorldName()));
        // The corners are joined with the literal " hasta ". For example, min 0,64,0 and max
        // 10,70,10 print as "0,64,0 hasta 10,70,10".
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-info-coords", 
                "%coords%", koth.getMinX() + "," + koth.getMinY() + "," + koth.getMinZ() + 
                " hasta " + koth.getMaxX() + "," + koth.getMaxY() + "," + koth.getMaxZ()));
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-info-time", "%time%", String.valueOf(koth.getCaptureTime())));
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-info-status", 
                "%status%", koth.isActive() ? 
                plugin.getConfigManager().getFormattedMessage("status-active") : 
                plugin.getConfigManager().getFormattedMessage("status-inactive")));
        
        // The capturer line appears only when a capturer is recorded. If resolving it to a Player
        // returns null, the name falls back to "Nadie", while the remaining time is still shown.
        if (koth.getCurrentCapturer() != null) {
            Player capturer = koth.getCurrentCapturerPlayer();
            String capturerName = (capturer != null) ? capturer.getName() : "Nadie";
            
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-info-capturer", 
                    "%player%", capturerName, 
                    "%time%", String.valueOf(koth.getRemainingTime())));
        }
        
        // When the koth has any rewards, a rewards header is sent, followed by a single item line
        // holding the reward manager's combined summary.
        if (!koth.getRewards().isEmpty()) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-info-rewards"));
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-info-reward-item", 
                    "%reward%", plugin.getRewardManager().getRewardsSummary(koth.getRewards())));
        }
    }
    
    /**
     * Maneja el comando para eliminar un KoTH
     * @param sender Remitente del comando
     * @param args Argumentos del comando
     */
    private void handleDelete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("kothwars.admin")) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("no-permission"));
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("invalid-arguments", "%usage%", "/koth delete <nombre>"));
            return;
        }
        
        String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        
        // A false result from deleteKoth is reported as koth-not-found.
        if (plugin.getKothManager().deleteKoth(name)) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-deleted", "%name%", name));
        } else {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("koth-not-found"));
        }
    }
    
    /**
     * Maneja el comando para recargar la configuración
     * @param sender Remitente del comando
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("kothwars.admin")) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("no-permission"));
            return;
        }
        
        // The config is reloaded before the time zones are updated, so getTimeZone returns the
        // value just read from the reloaded config.
        plugin.getConfigManager().reloadConfig();
        plugin.getTimeManager().updateAllTimeZones(plugin.getConfigManager().getTimeZone());
        
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("config-reloaded"));
    }
    
    /**
     * Muestra el mensaje de ayuda
     * @param sender Remitente del comando
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-header"));
        
        // The admin and user checks are independent. A sender holding both permissions sees all
        // seven lines, and one holding neither sees only the header, alias and footer.
        if (sender.hasPermission("kothwars.admin")) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-admin-1"));
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-admin-2"));
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-admin-3"));
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-admin-4"));
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-admin-5"));
        }
        
        if (sender.hasPermission("kothwars.user")) {
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-user-1"));
            sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-user-2"));
        }
        
        // The alias and footer lines are sent to every sender regardless of permissions.
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-alias"));
        sender.sendMessage(plugin.getConfigManager().getFormattedMessage("help-footer"));
    }
}
