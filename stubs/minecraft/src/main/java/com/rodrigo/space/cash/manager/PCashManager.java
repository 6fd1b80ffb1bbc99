// Stand-in for SpaceShop's cash manager: keeps each player's cash account in memory.
package com.rodrigo.space.cash.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PCashManager {

	private static final PCashManager instance = new PCashManager();
	private final Map<String, CashAccount> accounts = new ConcurrentHashMap<>();

	public static PCashManager getInstance() {
		return instance;
	}

	public CashAccount get(String player) {
		return accounts.computeIfAbsent(player, p -> new CashAccount());
	}

	public static class CashAccount {
		private double cash;

		public double getCash() {
			return cash;
		}

		public void setCash(double cash) {
			this.cash = cash;
		}
	}
}
