// Stand-in for AspectEconomy's API: keeps each player's balance per currency in memory.
package aspect.economy.api;

import aspect.economy.api.currency.Currency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EconomyProvider {

	private static final EconomyProvider provider = new EconomyProvider();
	private final Map<Currency.Type, Map<String, Double>> balances = new ConcurrentHashMap<>();

	public static EconomyProvider get() {
		return provider;
	}

	private Map<String, Double> of(Currency.Type type) {
		return balances.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
	}

	public double getCurrencyBalance(String player, Currency.Type type) {
		return of(type).getOrDefault(player, 0d);
	}

	public void removeCurrencyBalance(String player, Currency.Type type, double amount) {
		of(type).merge(player, -amount, Double::sum);
	}

	public void addCurrencyBalance(String player, Currency.Type type, double amount) {
		of(type).merge(player, amount, Double::sum);
	}

	public void setCurrencyBalance(String player, Currency.Type type, double amount) {
		of(type).put(player, amount);
	}
}
