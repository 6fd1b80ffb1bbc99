package br.com.norterel.product.economy;

import java.util.concurrent.CompletableFuture;

/**
 * An economy that another plugin registers as a Bukkit service. PointsManager finds it by its
 * name when an account key names none of the built-in economies.
 */
public interface EconomyProvider {

	String getName();

	CompletableFuture<Boolean> has(String player, double amount);

	CompletableFuture<Double> get(String player);

	CompletableFuture<Void> remove(String player, double amount);

	CompletableFuture<Void> add(String player, double amount);

	CompletableFuture<Void> set(String player, double amount);
}
