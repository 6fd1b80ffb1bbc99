package br.com.norterel.product.economy.manager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The APIs that the sibling plugins register as Bukkit services. Each getter answers the first
 * registration of its type, or null while that plugin has registered none.
 */
public class StoreRegistered {

	public static AlmasAPI getAlmasAPI() {
		return registered(AlmasAPI.class);
	}

	public static RankupAPI getRankupAPI() {
		return registered(RankupAPI.class);
	}

	public static MinaAPI getMinaAPI() {
		return registered(MinaAPI.class);
	}

	public static MinasPacketsAPI getMinasPacketsAPI() {
		return registered(MinasPacketsAPI.class);
	}

	public static PlantacaoAPI getPlantacaoAPI() {
		return registered(PlantacaoAPI.class);
	}

	public static PescaAPI getPescaAPI() {
		return registered(PescaAPI.class);
	}

	public static CampoAPI getCampoAPI() {
		return registered(CampoAPI.class);
	}

	public static MaquinaAPI getMaquinaAPI() {
		return registered(MaquinaAPI.class);
	}

	public static SpawnersShopAPI getSpawnersShopAPI() {
		return registered(SpawnersShopAPI.class);
	}

	public static TempoAPI getTempoAPI() {
		return registered(TempoAPI.class);
	}

	private static <T> T registered(Class<T> api) {
		return Bukkit.getServicesManager().getRegistrations(api).stream()
				.map(RegisteredServiceProvider::getProvider)
				.findFirst()
				.orElse(null);
	}
}
