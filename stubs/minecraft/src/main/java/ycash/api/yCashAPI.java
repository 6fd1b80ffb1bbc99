// Stand-in for yCash's API: keeps each player's points in memory.
package ycash.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Points live only in memory; an unseen name gets a new zero-point entry.
 */
public class yCashAPI {

	public static yCashAPI ycashapi = new yCashAPI();
	private final Map<String, CashPlayer> players = new ConcurrentHashMap<>();

	public CashPlayer getPlayer(String name) {
		return players.computeIfAbsent(name, n -> new CashPlayer());
	}

	public void removePoints(CashPlayer player, double amount) {
		player.points -= amount;
	}

	public void addPoints(CashPlayer player, double amount) {
		player.points += amount;
	}

	public void setPoints(CashPlayer player, double amount) {
		player.points = amount;
	}

	public static class CashPlayer {
		private double points;

		public double getPoints() {
			return points;
		}
	}
}
