package br.com.norterel.product.economy.manager;

/**
 * The yMinas API: each player's blocos.
 */
public interface MinaAPI {

	MinaPlayer retrievePlayer(String name);

	interface MinaPlayer {
		double getBlocos();

		void setBlocos(double blocos);
	}
}
