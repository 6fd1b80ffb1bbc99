// Stand-in for the AtlasRankup plugin: its data manager keeps each player's user in memory.
package com.dont.rankup;

import com.dont.rankup.models.database.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class Terminal extends JavaPlugin {

	private final DataManager dataManager = new DataManager();

	public DataManager getDataManager() {
		return dataManager;
	}

	public static class DataManager {
		private final Map<String, User> users = new ConcurrentHashMap<>();

		public User get(String player) {
			return users.computeIfAbsent(player, p -> new User());
		}
	}
}
