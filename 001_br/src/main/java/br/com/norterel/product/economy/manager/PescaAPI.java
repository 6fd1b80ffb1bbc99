package br.com.norterel.product.economy.manager;

/**
 * The yPesca API: each player's coins.
 */
public interface PescaAPI {

	PescaPlayer getPlayer(String name);

	interface PescaPlayer {
		double getCoin();

		void addCoin(double amount);

		void removeCoin(double amount);

		void setCoin(double amount);
	}
}
