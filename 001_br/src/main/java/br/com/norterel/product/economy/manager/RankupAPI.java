/*
 * Unlike most sibling APIs, each call takes a Bukkit Player rather than a name.
 */
package br.com.norterel.product.economy.manager;

import org.bukkit.entity.Player;

/**
 * The yRankup API: each player's fragmentos.
 */
public interface RankupAPI {

	double getFragmentos(Player player);

	void removeFragmentos(Player player, double amount);

	void addFragmentos(Player player, double amount);

	void setFragmentos(Player player, double amount);
}
