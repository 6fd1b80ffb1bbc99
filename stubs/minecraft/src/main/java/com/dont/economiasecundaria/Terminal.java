// Stand-in for the AtlasEconomiaSecundaria plugin: its data manager keeps each player's money in memory.
package com.dont.economiasecundaria;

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

	public static class User {
		private double money;

		public double getMoney() {
			return money;
		}

		public void removeMoney(double amount, String reason) {
			money -= amount;
		}

		public void addMoney(double amount, String reason) {
			money += amount;
		}

		public void setMoney(double amount, String reason) {
			money = amount;
		}
	}
}
