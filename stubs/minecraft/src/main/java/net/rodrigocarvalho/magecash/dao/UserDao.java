// Stand-in for MageCash's user store: keeps each player's user in memory.
package net.rodrigocarvalho.magecash.dao;

import net.rodrigocarvalho.magecash.factory.User;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserDao {

	private static final Map<UUID, User> users = new ConcurrentHashMap<>();

	public static User get(UUID player) {
		return users.computeIfAbsent(player, p -> new User());
	}
}
