// Stand-in for the TokenManager plugin: keeps each player's tokens in memory.
package me.realized.tokenmanager.api;

import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TokenManager extends JavaPlugin {

	private final Map<UUID, Long> tokens = new ConcurrentHashMap<>();

	public OptionalLong getTokens(Player player) {
		// Never empty here; TokenManager gives an empty result while the player's data isn't
		// loaded.
		return OptionalLong.of(tokens.getOrDefault(player.getUniqueId(), 0L));
	}

	public void removeTokens(Player player, long amount) {
		tokens.merge(player.getUniqueId(), -amount, Long::sum);
	}

	public void addTokens(Player player, long amount) {
		tokens.merge(player.getUniqueId(), amount, Long::sum);
	}

	public void setTokens(Player player, long amount) {
		tokens.put(player.getUniqueId(), amount);
	}
}
