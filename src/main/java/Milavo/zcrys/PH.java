/*
 * PlaceholderAPI expansion, registered under the identifier kothwars, that answers placeholder
 * requests with text about KOTH state. onPlaceholderRequest tests names in a fixed order: first
 * player-specific names that need a non-null player, then global counts and the capturer's clan,
 * then the top_ and player_captures_ prefixes, and last a <kothName>_<attribute> form for a single
 * KOTH. The leaderboard is rebuilt on every request by summing each KOTH's capture map. Schedule
 * placeholders split the next-activation string from that KOTH's scheduler. Names that no branch
 * recognises return null.
 */
package Milavo.zcrys;

import Milavo.zcrys.time.T;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PH extends PlaceholderExpansion {

    private final KothWars plugin;

    public PH(KothWars plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "kothwars";
    }

    @Override
    public String getAuthor() {
        // getAuthors gives a list, so the author text comes out in list form with brackets, for
        // example [A, B].
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (params == null) {
            return null;
        }

        // The three player_ names are answered here only when a player is given. With a null
        // player they fall through to the underscore split below and are read as a KOTH named
        // player, which gives KOTH not found when no such KOTH exists.
        if (player != null) {
            if (params.equals("player_capturing")) {
                // The first active KOTH in map iteration order whose capturer is this player
                // decides the answer.
                for (KD koth : plugin.getKothManager().getAllKoths().values()) {
                    if (koth.isActive() && player.getUniqueId().equals(koth.getCurrentCapturer())) {
                        return "true";
                    }
                }
                return "false";
            } else if (params.equals("player_in_koth")) {
                for (KD koth : plugin.getKothManager().getAllKoths().values()) {
                    if (koth.isActive() && koth.isPlayerInside(player)) {
                        return koth.getName();
                    }
                }
                return "None";
            } else if (params.equals("player_koth_progress")) {
                for (KD koth : plugin.getKothManager().getAllKoths().values()) {
                    if (koth.isActive() && player.getUniqueId().equals(koth.getCurrentCapturer())) {
                        return String.valueOf(koth.getProgressPercentage());
                    }
                }
                return "0";
            }
        }

        if (params.equals("active_koths")) {
            // Counts only active KOTHs, while total_koths below counts every loaded one.
            return String.valueOf(plugin.getKothManager().getAllKoths().values().stream().filter(KD::isActive).count());
        } else if (params.equals("total_koths")) {
            return String.valueOf(plugin.getKothManager().getAllKoths().size());
        } else if (params.equals("clan_capturer")) {
            // Reports on the first active KOTH whose capturer is online. The configured clan
            // placeholder is expanded for that player. If the text comes back unchanged or blank,
            // only the player name is returned; otherwise %clan% and %player% are filled into the
            // configured format. For example, the format [%clan%] %player% with tag Red and player
            // Steve gives [Red] Steve.
            for (KD koth : plugin.getKothManager().getAllKoths().values()) {
                if (koth.isActive() && koth.getCurrentCapturer() != null) {
                    Player capturer = koth.getCurrentCapturerPlayer();
                    if (capturer != null) {
                        String clanPlaceholder = plugin.getConfigManager().getClanPlaceholder();
                        String clanTag = PlaceholderAPI.setPlaceholders(capturer, clanPlaceholder);
                        if (clanTag != null && !clanTag.equals(clanPlaceholder) && !clanTag.trim().isEmpty()) {
                            return plugin.getConfigManager().getClanCapturerFormat()
                                    .replace("%clan%", clanTag).replace("%player%", capturer.getName());
                        } else {
                            return capturer.getName();
                        }
                    }
                }
            }
            return "Nobody";
        } else if (params.startsWith("top_")) {
            return handleGlobalTopPlaceholders(params);
        } else if (params.startsWith("player_captures_")) { 
            return handlePlayerGlobalCapturesPlaceholder(player, params);
        }

        if (params.contains("_")) {
            // The limit of 2 keeps every later underscore in the attribute, so
            // arena_remaining_time gives KOTH arena and attribute remaining_time.
            String[] parts = params.split("_", 2);
            if (parts.length < 2) {
                return null;
            }

            String kothName = parts[0];
            String attribute = parts[1];

            KD koth = plugin.getKothManager().getKoth(kothName);
            if (koth == null) {
                return "KOTH not found";
            }

            // Only the fixed attributes are matched without regard to case. The schedule forms in
            // the default branch are tested against the attribute as written, so they match only
            // in lowercase.
            switch (attribute.toLowerCase()) {
                case "capturer":
                    Player capturer = koth.getCurrentCapturerPlayer();
                    return capturer != null ? capturer.getName() : "Nobody";
                case "remaining":
                case "remaining_time":
                    return String.valueOf(koth.getRemainingTime());
                case "progress":
                    return String.valueOf(koth.getProgressPercentage());
                case "total_captures":
                    return String.valueOf(koth.getCurrentCaptures());
                default:
                    if (attribute.startsWith("time_") || attribute.startsWith("day_") || attribute.equals("schedule")) {
                        return handleSchedulePlaceholders(kothName, attribute);
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Handles top_<position>_<type>. For example, top_3_name gives the name of the third-ranked
     * player and top_3_captures gives that player's summed captures. Positions 1 to 10 are
     * accepted because the leaderboard is built with a limit of 10, and a position past the number
     * of ranked players gives None. A position that is not a number throws NumberFormatException,
     * which the catch turns into Error.
     */
    private String handleGlobalTopPlaceholders(String params) {
        String[] parts = params.split("_");
        if (parts.length < 3) {
            return "Invalid format";
        }

        try {
            int position = Integer.parseInt(parts[1]);
            String type = parts[2];

            if (position < 1 || position > 10) {
                return "Invalid position";
            }

            LinkedHashMap<String, Integer> topPlayers = getGlobalTopPlayers(10);
            
            if (topPlayers.isEmpty()) {
                return "No data";
            }

            // Keys and values of a LinkedHashMap come out in insertion order, so the same index in
            // both arrays refers to the same ranked player.
            String[] playerNames = topPlayers.keySet().toArray(new String[0]);
            Integer[] captureCounts = topPlayers.values().toArray(new Integer[0]);

            if (position > playerNames.length) {
                return "None";
            }

            int index = position - 1;

            switch (type.toLowerCase()) {
                case "name":
                case "player":
                    return playerNames[index];
                case "captures":
                case "count":
                    return String.valueOf(captureCounts[index]);
                case "clan":
                    // Bukkit.getPlayer by name finds only online players, so a ranked player who
                    // is offline shows No Clan.
                    Player player = Bukkit.getPlayer(playerNames[index]);
                    if (player != null) {
                        String clanPlaceholder = plugin.getConfigManager().getClanPlaceholder();
                        String clanTag = PlaceholderAPI.setPlaceholders(player, clanPlaceholder);
                        return (clanTag != null && !clanTag.equals(clanPlaceholder) && !clanTag.trim().isEmpty()) 
                            ? clanTag : "No Clan";
                    }
                    return "No Clan";
                default:
                    return "Invalid type";
            }
        } catch (Exception e) {
            return "Error";
        }
    }

    /**
     * Sums each player's captures over every KOTH, keyed by name and not by UUID, so a player with
     * 3 captures on one KOTH and 2 on another appears once with 5. Names come from the live Player
     * when the player is online and from the offline-player record otherwise, and entries whose
     * name is unknown are skipped. The sort is descending by count; ties have no set order because
     * the entries come from a HashMap.
     */
    private LinkedHashMap<String, Integer> getGlobalTopPlayers(int limit) {
        Map<String, Integer> globalCaptures = new HashMap<>();

        for (KD koth : plugin.getKothManager().getAllKoths().values()) {
            Map<UUID, Integer> playerCaptures = koth.getPlayerCaptures();
            
            for (Map.Entry<UUID, Integer> entry : playerCaptures.entrySet()) {
                UUID playerId = entry.getKey();
                Player player = Bukkit.getPlayer(playerId);
                String playerName = player != null ? player.getName() : Bukkit.getOfflinePlayer(playerId).getName();
                
                if (playerName != null) {
                    globalCaptures.put(playerName, globalCaptures.getOrDefault(playerName, 0) + entry.getValue());
                }
            }
        }

        List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(globalCaptures.entrySet());
        sortedEntries.sort((a, b) -> b.getValue().compareTo(a.getValue()));

        LinkedHashMap<String, Integer> topPlayers = new LinkedHashMap<>();
        int count = 0;
        for (Map.Entry<String, Integer> entry : sortedEntries) {
            if (count >= limit) break;
            topPlayers.put(entry.getKey(), entry.getValue());
            count++;
        }

        return topPlayers;
    }

    private String handlePlayerGlobalCapturesPlaceholder(Player player, String params) {
        // Whatever follows player_captures_ is never read, so the result is always the requesting
        // player's total over all KOTHs, or 0 with no player.
        if (player == null) {
            return "0";
        }

        int globalCaptures = 0;
        for (KD koth : plugin.getKothManager().getAllKoths().values()) {
            globalCaptures += koth.getPlayerCaptureCount(player.getUniqueId());
        }

        return String.valueOf(globalCaptures);
    }

    /**
     * Takes the scheduler's next activation and splits it on spaces, treating the first token as
     * the day name and the second as the time. A missing or disabled scheduler, or a null next
     * activation, gives No schedule, and fewer than two tokens gives Invalid schedule. Recognised
     * attributes are time_schedule, day_schedule, schedule and day_schedule_<code>; any other
     * time_ or day_ form gives Invalid schedule placeholder.
     */
    private String handleSchedulePlaceholders(String kothName, String attribute) {
        T scheduler = plugin.getTimeManager().getScheduler(kothName);
        if (scheduler == null || !scheduler.isEnabled()) {
            return "No schedule";
        }
        
        String nextActivation = scheduler.getNextActivation();
        if (nextActivation == null) {
            return "No schedule";
        }
        
        String[] parts = nextActivation.split(" ");
        if (parts.length < 2) {
            return "Invalid schedule";
        }
        
        String dayName = parts[0];
        String time = parts[1];
        
        switch (attribute) {
            case "time_schedule":
                return time;
                
            case "day_schedule":
                return dayName;
                
            case "schedule":
                return nextActivation;
                
            default:
                if (attribute.startsWith("day_schedule_")) {
                    // 13 is the length of day_schedule_, so day_schedule_fr yields the code fr.
                    String langCode = attribute.substring(13);
                    return getDayInLanguage(dayName, langCode);
                }
                return "Invalid schedule placeholder";
        }
    }

    /**
     * Maps an English day name, in any case, to a DayOfWeek and renders its full display name in
     * the locale picked by the short code, so monday with fr gives lundi. A day name that is not
     * recognised is returned unchanged.
     */
    private String getDayInLanguage(String englishDayName, String langCode) {
        try {
            DayOfWeek day;
            switch (englishDayName.toLowerCase()) {
                case "monday": day = DayOfWeek.MONDAY; break;
                case "tuesday": day = DayOfWeek.TUESDAY; break;
                case "wednesday": day = DayOfWeek.WEDNESDAY; break;
                case "thursday": day = DayOfWeek.THURSDAY; break;
                case "friday": day = DayOfWeek.FRIDAY; break;
                case "saturday": day = DayOfWeek.SATURDAY; break;
                case "sunday": day = DayOfWeek.SUNDAY; break;
                default: return englishDayName;
            }
            
            Locale locale;
            switch (langCode.toLowerCase()) {
                // Several keys are country or custom codes rather than language codes: mx, arg and
                // co choose Spanish variants, and ukr selects Ukrainian because uk here means the
                // United Kingdom locale.
                case "es": locale = new Locale("es", "ES"); break; 
                case "mx": locale = new Locale("es", "MX"); break; 
                case "arg": locale = new Locale("es", "AR"); break; 
                case "co": locale = new Locale("es", "CO"); break; 
                
                case "en": locale = Locale.ENGLISH; break; 
                case "us": locale = Locale.US; break; 
                case "uk": locale = Locale.UK; break; 
                
                case "fr": locale = Locale.FRENCH; break; 
                case "ca": locale = Locale.CANADA_FRENCH; break; 
                case "de": locale = Locale.GERMAN; break; 
                case "it": locale = Locale.ITALIAN; break; 
                case "pt": locale = new Locale("pt", "PT"); break; 
                case "br": locale = new Locale("pt", "BR"); break; 
                
                case "zh": locale = Locale.SIMPLIFIED_CHINESE; break; 
                case "zh_cn": locale = Locale.SIMPLIFIED_CHINESE; break; 
                case "zh_tw": locale = Locale.TRADITIONAL_CHINESE; break; 
                case "ja": locale = Locale.JAPANESE; break; 
                case "ko": locale = Locale.KOREAN; break; 
                
                case "ru": locale = new Locale("ru", "RU"); break; 
                case "arab": locale = new Locale("ar", "SA"); break; 
                case "hi": locale = new Locale("hi", "IN"); break; 
                case "bn": locale = new Locale("bn", "BD"); break; 
                case "tr": locale = new Locale("tr", "TR"); break; 
                
                case "nl": locale = new Locale("nl", "NL"); break; 
                case "sv": locale = new Locale("sv", "SE"); break; 
                case "no": locale = new Locale("no", "NO"); break; 
                case "da": locale = new Locale("da", "DK"); break; 
                case "fi": locale = new Locale("fi", "FI"); break; 
                case "pl": locale = new Locale("pl", "PL"); break; 
                case "cs": locale = new Locale("cs", "CZ"); break; 
                case "el": locale = new Locale("el", "GR"); break; 
                case "he": locale = new Locale("he", "IL"); break; 
                
                case "id": locale = new Locale("id", "ID"); break; 
                case "ms": locale = new Locale("ms", "MY"); break; 
                case "th": locale = new Locale("th", "TH"); break; 
                case "vi": locale = new Locale("vi", "VN"); break; 
                case "fa": locale = new Locale("fa", "IR"); break; 
                
                case "ukr": locale = new Locale("uk", "UA"); break; 
                case "ro": locale = new Locale("ro", "RO"); break; 
                case "hu": locale = new Locale("hu", "HU"); break; 
                
                // Any code not listed is used as a bare language code; for example, et becomes new
                // Locale("et").
                default: locale = new Locale(langCode); break;
            }
            
            return day.getDisplayName(TextStyle.FULL, locale);
            
        } catch (Exception e) {
            return englishDayName;
        }
    }
}
