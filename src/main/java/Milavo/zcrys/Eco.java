package Milavo.zcrys;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Holds the Vault economy that the server's services provide.
 */
public class Eco {

    private static Economy economy;

    /**
     * True when an Economy is registered with the server's services.
     */
    public static boolean setupEconomy() {
        RegisteredServiceProvider<Economy> provider = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        economy = provider != null ? provider.getProvider() : null;
        return economy != null;
    }
}
