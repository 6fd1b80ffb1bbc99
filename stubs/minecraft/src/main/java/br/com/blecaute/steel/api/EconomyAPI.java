// Stand-in for SteelCash's API: a user exists once the player has been online; keeps balances in memory.
package br.com.blecaute.steel.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

public class EconomyAPI {

	private static final Map<String, Double> balances = new ConcurrentHashMap<>();

	public boolean hasUser(String player) {
		if (!balances.containsKey(player) && Bukkit.getPlayerExact(player) != null) {
			balances.putIfAbsent(player, 0d);
		}
		return balances.containsKey(player);
	}

	public double getBalance(String player) {
		return balances.getOrDefault(player, 0d);
	}

	public void withdrawn(String player, double amount) {
		balances.merge(player, -amount, Double::sum);
	}

	public void deposit(String player, double amount) {
		balances.merge(player, amount, Double::sum);
	}

	public void setBalance(String player, double amount) {
		balances.put(player, amount);
	}
}
