// Stand-in for the AtlasMinas v2 plugin: its users cache keeps each player's user in memory.
package com.dont.minasv2;

import com.dont.minasv2.models.database.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class Terminal extends JavaPlugin {

	private final DataManager dataManager = new DataManager();

	public DataManager getDataManager() {
		return dataManager;
	}

	public static class DataManager {
		public final UserCache USERS = new UserCache();
	}

	public static class UserCache {
		private final Map<String, User> users = new ConcurrentHashMap<>();

		public User getCached(String player) {
			return users.computeIfAbsent(player, p -> new User());
		}
	}
}
