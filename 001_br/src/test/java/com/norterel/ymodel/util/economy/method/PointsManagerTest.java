/*
 * Tests the static PointsManager helpers against a live in-process server, one economy key at a
 * time. The setup loads Vault, TokenManager and a small plugin that registers the Gems provider,
 * enables them all, logs Steve in and keeps the first registered Vault Economy for every call.
 * Each test sets a balance, moves it with the synchronous or CompletableFuture forms, then reads
 * it back. Balances are shared across tests because the server and players are static, so every
 * test sets its own starting amount first. The keys appear both capitalised and in lower case.
 */
package com.norterel.ymodel.util.economy.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.norterel.product.economy.EconomyProvider;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.realized.tokenmanager.api.TokenManager;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.bukkit.StandInServer;

public class PointsManagerTest {

	private static Economy economy;

	@BeforeClass
	public static void startServer() {
		// Built once for the whole class; every test reuses this server and its online players.
		StandInServer server = new StandInServer(new File("target/economy-run"), "1.12.2-R0.1-SNAPSHOT", 25565);
		server.load(new Vault(), "Vault", Collections.emptySet());
		server.load(new TokenManager(), "TokenManager", Collections.emptySet());
		// The Gems service is registered only inside onEnable, so it exists only after
		// enablePlugins below has run.
		server.load(new JavaPlugin() {
			@Override
			public void onEnable() {
				getServer().getServicesManager().register(EconomyProvider.class, new Gems(), this, ServicePriority.Normal);
			}
		}, "yGems", Collections.emptySet());
		server.enablePlugins();
		// Steve must be online because the TokenManager paths reject players who are not, as the
		// Alex test shows.
		server.join("Steve");
		// Takes the first Vault Economy registration; if none were registered, next() throws
		// NoSuchElementException and every test fails at setup.
		economy = Bukkit.getServicesManager().getRegistrations(Economy.class).iterator().next().getProvider();
	}

	@Test
	public void eachKeyMovesTheBalanceOfItsEconomy() {
		// Each key runs 100 − 30 + 5, so every key must read back exactly 75.
		for (String key : new String[] { "Money", "TokenManager", "TowerFarms", "Gems" }) {
			PointsManager.set(key, "Steve", 100, economy);
			PointsManager.remove(key, "Steve", 30, economy);
			PointsManager.add(key, "Steve", 5, economy);
			assertEquals(key, 75, PointsManager.get(key, "Steve", economy), 0);
			assertTrue(key, PointsManager.has(key, "Steve", 75, economy));
		}
		// Checking the backends directly proves the Money and TokenManager keys wrote through to
		// Vault and to TokenManager, not just to some cache.
		assertEquals(75, economy.getBalance("Steve"), 0);
		assertEquals(75, ((TokenManager) Bukkit.getPluginManager().getPlugin("TokenManager"))
				.getTokens(Bukkit.getPlayerExact("Steve")).getAsLong());
	}

	@Test
	public void aBalanceEqualToThePricePassesAndOneBelowFails() {
		// Boundary case: a balance of 40 covers a price of 40 but not 41. With Gems, 40.5 shows
		// that fractional prices are compared too.
		PointsManager.set("tokenmanager", "Steve", 40, economy);
		assertTrue(PointsManager.has("tokenmanager", "Steve", 40, economy));
		assertFalse(PointsManager.has("tokenmanager", "Steve", 41, economy));
		PointsManager.set("gems", "Steve", 40, economy);
		assertTrue(PointsManager.hasEco("gems", "Steve", 40, economy).join());
		assertFalse(PointsManager.hasEco("gems", "Steve", 40.5, economy).join());
	}

	@Test
	public void aKeyThatNamesNothingReadsFalseAndZero() {
		// An unknown key is not an error: has is false even for a price of 0, reads give 0, add
		// does nothing and addAsync completes with null.
		assertFalse(PointsManager.has("nothing", "Steve", 0, economy));
		assertEquals(0, PointsManager.get("nothing", "Steve", economy), 0);
		assertFalse(PointsManager.hasEco("nothing", "Steve", 0, economy).join());
		assertEquals(0, PointsManager.getEco("nothing", "Steve", economy).join(), 0);
		PointsManager.add("nothing", "Steve", 10, economy);
		assertEquals(null, PointsManager.addAsync("nothing", "Steve", 10, economy).join());
	}

	@Test
	public void aPlayerWhoIsNotOnlineCannotPay() {
		// Alex never joined, so reads give false and 0, and removals fail.
		assertFalse(PointsManager.has("tokenmanager", "Alex", 0, economy));
		assertEquals(0, PointsManager.get("tokenmanager", "Alex", economy), 0);
		CompletableFuture<Void> taken = PointsManager.removeAsync("tokenmanager", "Alex", 1, economy);
		// join wraps the failure in CompletionException. It is swallowed here so the next line can
		// check that the future ended exceptionally.
		try {
			taken.join();
		} catch (CompletionException expected) {
		}
		assertTrue(taken.isCompletedExceptionally());
		try {
			PointsManager.remove("tokenmanager", "Alex", 1, economy);
			fail("a removal for a player who is not online must fail");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void theAsyncFormsComplete() throws Exception {
		// Each key runs 10 + 7 − 2 = 15. The five-second limits make a future that never completes
		// fail the test with TimeoutException instead of hanging it.
		for (String key : new String[] { "money", "tokenmanager", "gems" }) {
			PointsManager.set(key, "Steve", 10, economy);
			PointsManager.addAsync(key, "Steve", 7, economy).get(5, TimeUnit.SECONDS);
			PointsManager.removeAsync(key, "Steve", 2, economy).get(5, TimeUnit.SECONDS);
			assertEquals(key, 15, PointsManager.getEco(key, "Steve", economy).get(5, TimeUnit.SECONDS), 0);
			assertTrue(key, PointsManager.hasEco(key, "Steve", 15, economy).get(5, TimeUnit.SECONDS));
		}
	}

	/** An economy that a sibling plugin registers as a service, answering on its own thread. */
	private static class Gems implements EconomyProvider {
		/**
		 * Concurrent because every operation runs on a CompletableFuture pool thread, not on the
		 * caller's thread.
		 */
		private final Map<String, Double> balances = new ConcurrentHashMap<>();

		@Override
		public String getName() {
			return "Gems";
		}

		@Override
		public CompletableFuture<Boolean> has(String player, double amount) {
			// Composes get, so the comparison runs after the async read; >= lets a balance equal
			// to the price pass.
			return get(player).thenApply(balance -> balance >= amount);
		}

		@Override
		public CompletableFuture<Double> get(String player) {
			// A player with no entry reads 0.
			return CompletableFuture.supplyAsync(() -> balances.getOrDefault(player, 0d));
		}

		@Override
		public CompletableFuture<Void> remove(String player, double amount) {
			// Merging a negative amount subtracts. A player with no entry starts at −amount, so
			// balances can go below zero.
			return CompletableFuture.runAsync(() -> balances.merge(player, -amount, Double::sum));
		}

		@Override
		public CompletableFuture<Void> add(String player, double amount) {
			return CompletableFuture.runAsync(() -> balances.merge(player, amount, Double::sum));
		}

		@Override
		public CompletableFuture<Void> set(String player, double amount) {
			return CompletableFuture.runAsync(() -> balances.put(player, amount));
		}
	}
}
