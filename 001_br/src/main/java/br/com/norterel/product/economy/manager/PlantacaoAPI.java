/*
 * Reads and changes a player's moedas by name, through the player object the yPlantacoes service
 * answers.
 */
package br.com.norterel.product.economy.manager;

/**
 * The yPlantacoes API: each player's moedas.
 */
public interface PlantacaoAPI {

	PlantacaoPlayer getPlayer(String name);

	interface PlantacaoPlayer {
		double getMoedas();

		void addMoedas(double amount);

		void removeMoedas(double amount);

		void setMoedas(double amount);
	}
}
