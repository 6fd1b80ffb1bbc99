// Stand-in for CPTokens' API: keeps each player's whole tokens in memory.
package me.champs.cptokens.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class CPTokensAPI {

	private static final Map<UUID, Integer> tokens = new ConcurrentHashMap<>();

	public static int getTokens(Player player) {
		return tokens.getOrDefault(player.getUniqueId(), 0);
	}

	public static void setTokens(Player player, int amount) {
		tokens.put(player.getUniqueId(), amount);
	}
}
