// Stand-in for the TGCash plugin: keeps each player's money in memory.
package me.trow.tgcash;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Main {

	public static Main pl = new Main();
	private final Map<String, Double> money = new ConcurrentHashMap<>();

	public double getMoney(String player) {
		return money.getOrDefault(player, 0d);
	}

	public void tirarMoney(String player, double amount) {
		money.merge(player, -amount, Double::sum);
	}

	public void addMoney(String player, double amount) {
		money.merge(player, amount, Double::sum);
	}

	public void setMoney(String player, double amount) {
		money.put(player, amount);
	}
}
