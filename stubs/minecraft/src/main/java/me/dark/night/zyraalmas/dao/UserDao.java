// Stand-in for ZyraAlmas' user store: keeps each player's almas in memory.
package me.dark.night.zyraalmas.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDao {

	private static final UserDao instance = new UserDao();
	private final Map<String, Double> almas = new ConcurrentHashMap<>();

	public static UserDao getInstance() {
		return instance;
	}

	public double get(String player) {
		return almas.getOrDefault(player, 0d);
	}

	public void set(String player, double amount) {
		almas.put(player, amount);
	}
}
