// Stand-in for StormEconomiaSecundaria's API: keeps each player's balance in memory.
package com.dustdev.stormeconomiasecundaria.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class StormEconomiaSecundariaAPI {

	private static final StormEconomiaSecundariaAPI api = new StormEconomiaSecundariaAPI();
	private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

	public static StormEconomiaSecundariaAPI getApi() {
		return api;
	}

	public double get(Player player) {
		return balances.getOrDefault(player.getUniqueId(), 0d);
	}

	public void withdraw(Player player, double amount) {
		balances.merge(player.getUniqueId(), -amount, Double::sum);
	}

	public void deposit(Player player, double amount) {
		balances.merge(player.getUniqueId(), amount, Double::sum);
	}

	public void set(Player player, double amount) {
		balances.put(player.getUniqueId(), amount);
	}
}
