/*
 * Decides who receives a KOTH's item rewards, while RewardManager does the actual giving.
 * processKothRewards reads the clan settings from CM. In clan mode it resolves the winner's clan
 * tag through the configured PlaceholderAPI placeholder, and if a tag is found, rewards each
 * online player whose resolved tag equals it. With the clan system off, individual mode, or no
 * resolved tag, only the winner is rewarded.
 */
package Milavo.zcrys;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ClanRewardManager {

    private final KothWars plugin;
    private final CM configManager;
    private final RewardManager rewardManager;

    public ClanRewardManager(KothWars plugin, CM configManager, RewardManager rewardManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.rewardManager = rewardManager;
    }

    /**
     * Returns without rewarding anyone when winner or kothName is null. The mode values come from
     * CM already lowercased.
     */
    public void processKothRewards(Player winner, String kothName, List<ItemStack> rewards) {
        if (winner == null || kothName == null) {
            return;
        }

        if (!configManager.isClanSystemEnabled() || "individual".equals(configManager.getClanMode())) {
            rewardManager.giveRewards(winner, rewards, kothName);
            return;
        }

        if ("clan".equals(configManager.getClanMode())) {
            String playerClan = getPlayerClan(winner);

            // A winner whose clan tag does not resolve falls back to the individual reward.
            if (playerClan == null || playerClan.trim().isEmpty()) {
                rewardManager.giveRewards(winner, rewards, kothName);
                return;
            }

            distributeClanRewards(winner, playerClan, kothName, rewards);
        }
    }

    /**
     * Returns the trimmed tag, or null when no placeholder handler is registered, the text comes
     * back unchanged because the placeholder did not resolve, the text is blank, or the lookup
     * throws.
     */
    private String getPlayerClan(Player player) {
        try {
            if (plugin.getPlaceholderHandler() == null) {
                return null;
            }

            String placeholder = configManager.getClanPlaceholder();
            String clanTag = PlaceholderAPI.setPlaceholders(player, placeholder);

            if (clanTag == null ||
                clanTag.equals(placeholder) ||
                clanTag.trim().isEmpty()) {
                return null;
            }

            return clanTag.trim();

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "Error while getting clan for player " + player.getName(), e);
            return null;
        }
    }

    private void distributeClanRewards(Player winner, String clanTag, String kothName, List<ItemStack> rewards) {
        // Any scope value other than online is routed to getAllClanMembers.
        String scope = configManager.getClanScope();
        List<Player> clanMembers;

        if ("online".equals(scope)) {
            clanMembers = getOnlineClanMembers(clanTag, winner);
        } else {
            clanMembers = getAllClanMembers(clanTag, winner);
        }

        // The list is empty only when no online player matched, including the winner; in that case
        // the winner still receives the rewards.
        if (clanMembers.isEmpty()) {
            rewardManager.giveRewards(winner, rewards, kothName);
            winner.sendMessage(configManager.getFormattedMessage("no-clan-members-online",
                "%clan%", clanTag));
            return;
        }

        // Counts only members that are online when the rewards are given. The winner is counted
        // too but does not get the clan message.
        int rewardedCount = 0;
        for (Player member : clanMembers) {
            if (member != null && member.isOnline()) {
                rewardManager.giveRewards(member, rewards, kothName);

                if (!member.equals(winner)) {
                    member.sendMessage(configManager.getFormattedMessage("clan-reward-received",
                        "%koth%", kothName, "%clan%", clanTag));
                }
                rewardedCount++;
            }
        }

        if (rewardedCount > 0) {
            String message = configManager.getFormattedMessage("clan-rewards-distributed",
                "%count%", String.valueOf(rewardedCount),
                "%clan%", clanTag);

            // The summary goes to the whole server when reward broadcasting is on, and only to the
            // winner when it is off.
            if (configManager.isBroadcastRewardsEnabled()) {
                Bukkit.broadcastMessage(message);
            } else {
                winner.sendMessage(message);
            }
        }
    }

    private List<Player> getOnlineClanMembers(String clanTag, Player winner) {
        List<Player> members = new ArrayList<>();

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // The winner is added without a clan lookup.
            if (onlinePlayer.equals(winner)) {
                members.add(onlinePlayer);
                continue;
            }

            String playerClan = getPlayerClan(onlinePlayer);
            // An exact, case-sensitive match against the winner's trimmed tag; a player with no
            // tag yields null and never matches.
            if (clanTag.equals(playerClan)) {
                members.add(onlinePlayer);
            }
        }

        return members;
    }

    /**
     * Returns the same online scan, so every scope other than online rewards the same players that
     * online does.
     */
    private List<Player> getAllClanMembers(String clanTag, Player winner) {
        return getOnlineClanMembers(clanTag, winner);
    }
}
