// Stand-in for Vault with an economy plugin behind it: registers an Economy service that keeps balances in memory.
package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {

	@Override
	public void onEnable() {
		getServer().getServicesManager().register(Economy.class, new Bank(), this, ServicePriority.Normal);
	}

	static class Bank implements Economy {
		private final Map<String, Double> balances = new ConcurrentHashMap<>();

		@Override
		public boolean has(String player, double amount) {
			return getBalance(player) >= amount;
		}

		@Override
		public double getBalance(String player) {
			return balances.getOrDefault(player, 0d);
		}

		@Override
		public synchronized EconomyResponse withdrawPlayer(String player, double amount) {
			if (amount >= 0 && has(player, amount)) {
				balances.merge(player, -amount, Double::sum);
			}
			// Returns a response built with no arguments whether or not the balance changed,
			// unlike Vault economies, which report success or failure in their response.
			return new EconomyResponse();
		}

		@Override
		public synchronized EconomyResponse depositPlayer(String player, double amount) {
			if (amount >= 0) {
				balances.merge(player, amount, Double::sum);
			}
			return new EconomyResponse();
		}
	}
}
