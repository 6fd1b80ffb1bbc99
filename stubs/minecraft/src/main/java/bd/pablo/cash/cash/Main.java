// Stand-in for the HardGold (pablo cash) plugin: its storage keeps each player's account in memory.
package bd.pablo.cash.cash;

import bd.pablo.cash.cash.system.Account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Main {

	private static final Main instance = new Main();
	private final StorageManager storageManager = new StorageManager();

	public static Main getInstance() {
		return instance;
	}

	public StorageManager getStorageManager() {
		return storageManager;
	}

	public static class StorageManager {
		private final Map<String, Account> accounts = new ConcurrentHashMap<>();

		public Account load(String player) {
			return accounts.computeIfAbsent(player, p -> new Account());
		}
	}
}
