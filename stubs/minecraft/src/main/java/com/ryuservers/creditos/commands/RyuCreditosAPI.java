// Stand-in for RyuCreditos' API: keeps each player's credits in memory.
package com.ryuservers.creditos.commands;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RyuCreditosAPI {

	private static final Map<String, Double> credits = new ConcurrentHashMap<>();

	public static double getCredits(String player) {
		return credits.getOrDefault(player, 0d);
	}

	public static void removeCredits(String player, double amount) {
		credits.merge(player, -amount, Double::sum);
	}

	public static void addCredits(String player, double amount) {
		credits.merge(player, amount, Double::sum);
	}

	public static void setCredits(String player, double amount) {
		credits.put(player, amount);
	}
}
