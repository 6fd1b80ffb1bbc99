// Stand-in for the WheavelGems plugin: holds each player's gems in memory for its API.
package me.platinumdev.wgems;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WheavelGems {

	private static final WheavelGems instance = new WheavelGems();
	public final Map<String, Double> gems = new ConcurrentHashMap<>();

	public static WheavelGems getInstance() {
		return instance;
	}
}
