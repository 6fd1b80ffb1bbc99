// Stand-in for LegendaryEconomy's API: named economies, each keeping its players' amounts in memory.
package com.gmail.picono435.legendaryeconomy.bukkit.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LegendaryEconomyAPI {

	private static final Map<String, Economy> economies = new ConcurrentHashMap<>();

	public static Economy getDefaultEconomy(String name) {
		return economies.computeIfAbsent(name, n -> new Economy());
	}

	public static double getAmount(String player, Economy economy) {
		return economy.amounts.getOrDefault(player, 0d);
	}

	public static void removeAmount(String player, Economy economy, double amount) {
		economy.amounts.merge(player, -amount, Double::sum);
	}

	public static void addAmount(String player, Economy economy, double amount) {
		economy.amounts.merge(player, amount, Double::sum);
	}

	public static void setAmount(String player, Economy economy, double amount) {
		economy.amounts.put(player, amount);
	}

	public static class Economy {
		private final Map<String, Double> amounts = new ConcurrentHashMap<>();
	}
}
