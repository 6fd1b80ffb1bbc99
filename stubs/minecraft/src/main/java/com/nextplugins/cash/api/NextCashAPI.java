// Stand-in for NextCash's API: an account exists once its owner has been online; keeps accounts in memory.
package com.nextplugins.cash.api;

import com.nextplugins.cash.api.model.account.Account;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

public class NextCashAPI {

	private static final NextCashAPI instance = new NextCashAPI();
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();

	public static NextCashAPI getInstance() {
		return instance;
	}

	public Optional<Account> findAccountByOwner(String owner) {
		if (Bukkit.getPlayerExact(owner) != null) {
			accounts.computeIfAbsent(owner, o -> new Account());
		}
		return Optional.ofNullable(accounts.get(owner));
	}
}
