// Stand-in for Vault's economy service. KothWars only looks it up, so it declares no members.
package net.milkbowl.vault.economy;

public interface Economy {
}
