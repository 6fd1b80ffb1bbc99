package br.com.norterel.product.economy.manager;

/**
 * The ySpawnersShop API: each player's limite.
 */
public interface SpawnersShopAPI {

	SpawnersPlayer getPlayer(String name);

	interface SpawnersPlayer {
		double getLimite();

		void setLimite(double limite);
	}
}
