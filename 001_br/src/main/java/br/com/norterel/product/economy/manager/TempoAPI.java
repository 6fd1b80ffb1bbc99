package br.com.norterel.product.economy.manager;

/**
 * The yTempoOnline API: each player's time online.
 */
public interface TempoAPI {

	TempoPlayer retrievePlayer(String name);

	interface TempoPlayer {
		double getTempo();

		void setTempo(double tempo);
	}
}
