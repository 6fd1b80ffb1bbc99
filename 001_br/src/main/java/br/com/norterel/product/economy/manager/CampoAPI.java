package br.com.norterel.product.economy.manager;

/**
 * The yCampo API: each player's coins.
 */
public interface CampoAPI {

	CampoPlayer getPlayer(String name);

	interface CampoPlayer {
		double getCoin();

		void addCoin(double amount);

		void removeCoin(double amount);

		void setCoin(double amount);
	}
}
