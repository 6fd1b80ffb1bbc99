package br.com.norterel.product.economy.manager;

/**
 * The yAlmas API: each player's almas.
 */
public interface AlmasAPI {

	AlmasPlayer retrievePlayer(String name);

	interface AlmasPlayer {
		double get();

		void remove(double amount);

		void add(double amount);

		void set(double amount);
	}
}
