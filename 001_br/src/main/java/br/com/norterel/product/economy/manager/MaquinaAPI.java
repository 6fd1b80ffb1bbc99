package br.com.norterel.product.economy.manager;

/**
 * The yMaquinas API: each player's limite.
 */
public interface MaquinaAPI {

	MaquinaPlayer getPlayer(String name);

	interface MaquinaPlayer {
		double getLimite();

		void setLimite(double limite);
	}
}
