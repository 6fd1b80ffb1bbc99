// Stand-in for the BackCash (spookycash) plugin: keeps each player's cash in memory.
package me.caneca.spookycash;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Main {

	private static final Main instance = new Main();
	private final Map<String, Double> cash = new ConcurrentHashMap<>();

	public static Main getInstance() {
		return instance;
	}

	public double getCash(String player) {
		return cash.getOrDefault(player, 0d);
	}

	public void setCash(String player, double amount) {
		cash.put(player, amount);
	}
}
