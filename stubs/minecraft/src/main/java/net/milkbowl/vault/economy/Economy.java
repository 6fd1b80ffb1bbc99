// Stand-in for Vault's economy service: the members PointsManager calls.
package net.milkbowl.vault.economy;

public interface Economy {

	boolean has(String player, double amount);

	double getBalance(String player);

	EconomyResponse withdrawPlayer(String player, double amount);

	EconomyResponse depositPlayer(String player, double amount);
}
