package Milavo.zcrys;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Finds the Vault economy that the server's services provide.
 */
public class Eco {

    /**
     * True when an Economy is registered with the server's services.
     */
    public static boolean setupEconomy() {
        RegisteredServiceProvider<Economy> provider = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        return provider != null && provider.getProvider() != null;
    }
}
