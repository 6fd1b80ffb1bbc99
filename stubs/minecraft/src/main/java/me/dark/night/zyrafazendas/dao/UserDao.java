// Stand-in for ZyraFazendas' user store: keeps each player's hectares in memory.
package me.dark.night.zyrafazendas.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDao {

	private static final UserDao instance = new UserDao();
	private final Map<String, User> users = new ConcurrentHashMap<>();

	public static UserDao getInstance() {
		return instance;
	}

	public User get(String player) {
		return users.computeIfAbsent(player, p -> new User());
	}

	public static class User {
		private double hectar;

		public double getHectar() {
			return hectar;
		}

		public void setHectar(double hectar) {
			this.hectar = hectar;
		}
	}
}
