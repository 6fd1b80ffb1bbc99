// Stand-in for WheavelGems' API: reads and moves the gems the plugin holds.
package me.platinumdev.wgems.api;

import me.platinumdev.wgems.WheavelGems;

public class API {

	private final WheavelGems plugin;

	public API(WheavelGems plugin) {
		this.plugin = plugin;
	}

	public double getGems(String player) {
		return plugin.gems.getOrDefault(player, 0d);
	}

	public void removeGems(String player, double amount) {
		plugin.gems.merge(player, -amount, Double::sum);
	}

	public void addGems(String player, double amount) {
		plugin.gems.merge(player, amount, Double::sum);
	}

	public void setGems(String player, double amount) {
		plugin.gems.put(player, amount);
	}
}
