package com.norterel.util.item;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * PlayerPoints by player name: the online player's id, else the offline-mode id that the name
 * gives, so a player who is not online can still be read and paid.
 */
public class PlayerPointsNewAPI {

	private static PlayerPointsAPI api() {
		return PlayerPoints.getPlugin(PlayerPoints.class).getAPI();
	}

	private static UUID id(String name) {
		Player player = Bukkit.getPlayerExact(name);
		return player != null ? player.getUniqueId()
				: UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public static boolean has(String name, double amount) {
		return get(name) >= amount;
	}

	public static double get(String name) {
		return api().look(id(name));
	}

	public static void take(String name, double amount) {
		api().take(id(name), (int) amount);
	}

	public static void add(String name, double amount) {
		api().give(id(name), (int) amount);
	}

	public static void set(String name, double amount) {
		api().set(id(name), (int) amount);
	}
}
