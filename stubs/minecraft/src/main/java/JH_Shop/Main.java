// Stand-in for the JH_Shop plugin: keeps each player's pontos in memory.
package JH_Shop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Main {

	private static final Main api = new Main();
	private final Map<String, Double> pontos = new ConcurrentHashMap<>();

	public static Main getAPI() {
		return api;
	}

	public double getPontos(String player) {
		return pontos.getOrDefault(player, 0d);
	}

	public void removePontos(String player, double amount) {
		pontos.merge(player, -amount, Double::sum);
	}

	public void addPontos(String player, double amount) {
		pontos.merge(player, amount, Double::sum);
	}

	public void setPontos(String player, double amount) {
		pontos.put(player, amount);
	}
}
