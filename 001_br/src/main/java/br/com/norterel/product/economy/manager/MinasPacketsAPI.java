package br.com.norterel.product.economy.manager;

/**
 * The yMinasPackets API: each player's blocks.
 */
public interface MinasPacketsAPI {

	MinasPlayer retrievePlayer(String name);

	interface MinasPlayer {
		double getBlocks();

		void setBlocks(double blocks);
	}
}
