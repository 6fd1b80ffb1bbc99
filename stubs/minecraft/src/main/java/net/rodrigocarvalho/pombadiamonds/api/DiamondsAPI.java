// Stand-in for PombaDiamonds' API: keeps each player's diamonds in memory.
package net.rodrigocarvalho.pombadiamonds.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class DiamondsAPI {

	private static final Map<UUID, Double> diamonds = new ConcurrentHashMap<>();

	public static double get(Player player) {
		return diamonds.getOrDefault(player.getUniqueId(), 0d);
	}

	public static void remove(Player player, double amount) {
		diamonds.merge(player.getUniqueId(), -amount, Double::sum);
	}

	public static void add(Player player, double amount) {
		diamonds.merge(player.getUniqueId(), amount, Double::sum);
	}
}
