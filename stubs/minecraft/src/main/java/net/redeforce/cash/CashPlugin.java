// Stand-in for the ForceCash plugin: its user manager keeps each player's user in memory.
package net.redeforce.cash;

import net.redeforce.cash.model.UserModel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class CashPlugin extends JavaPlugin {

	private final UserManager userManager = new UserManager();

	public UserManager getUserManager() {
		return userManager;
	}

	public static class UserManager {
		private final Map<UUID, UserModel> users = new ConcurrentHashMap<>();

		public UserModel getUser(UUID player) {
			return users.computeIfAbsent(player, p -> new UserModel());
		}
	}
}
