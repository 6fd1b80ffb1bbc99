/*
 * Tests, reads and changes a player's balance in one of many currency plugins, chosen on each call
 * by a string key. hasEco and getEco answer keys found in plugins, and "money", at once through
 * the synchronous has and get switches. They send every other key to a registered EconomyProvider
 * and move its result onto a private single-thread executor. Changes come in two families:
 * removeAsync and addAsync queue each plugin call as a task on Async.getWorker(), while set,
 * remove and add run on the calling thread. The switch methods catch Throwable around their
 * dispatch, but a failure inside a queued task instead completes that task's future exceptionally.
 */
package com.norterel.ymodel.util.economy.method;

import JH_Shop.Main;

import aspect.economy.api.currency.Currency;

import br.com.blecaute.steel.api.EconomyAPI;
import br.com.norterel.product.economy.EconomyProvider;
import br.com.norterel.product.economy.manager.StoreRegistered;

import com.dont.economiasecundaria.Terminal;
import com.dustdev.stormeconomiasecundaria.api.StormEconomiaSecundariaAPI;
import com.github.jaoow.farms.Farms;
import com.gmail.picono435.legendaryeconomy.bukkit.api.LegendaryEconomyAPI;
import com.nextplugins.cash.api.NextCashAPI;
import com.nextplugins.cash.api.model.account.Account;
import com.rodrigo.space.cash.manager.PCashManager;
import com.ryuservers.creditos.commands.RyuCreditosAPI;
import com.storm.minas.playerdata.PlayerData;
import com.norterel.util.item.PlayerPointsNewAPI;
import com.norterel.ymodel.util.Async;
import com.norterel.ypoints.api.yPointsAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.champs.cptokens.api.CPTokensAPI;
import me.platinumdev.wgems.WheavelGems;
import me.platinumdev.wgems.api.API;
import me.realized.tokenmanager.api.TokenManager;

import net.milkbowl.vault.economy.Economy;
import net.redeforce.cash.CashPlugin;
import net.redeforce.cash.model.UserModel;
import net.rodrigocarvalho.magecash.dao.UserDao;
import net.rodrigocarvalho.pombadiamonds.api.DiamondsAPI;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

import ycash.api.yCashAPI;

/**
 * Routes balance checks, reads and changes to whichever economy plugin an account key names. The
 * account key is matched in lower case, and the player's name is passed on as it is. Keys
 * without a case fall through to a registered EconomyProvider whose getName matches, ignoring
 * case.
 */
public class PointsManager {

	/**
	 * Private single-thread executor used only for the identity thenApplyAsync steps after
	 * provider calls in hasEco, getEco, has and get. Those steps therefore run one at a time on
	 * its single thread, not on whichever thread completed the provider's future. removeAsync and
	 * addAsync never use it; they run on Async.getWorker().
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Lower-case keys that hasEco and getEco treat as built in and send to has and get. Membership
	 * is tested with account.toLowerCase(), so entries must stay lower case. The list lacks
	 * "money", which both callers test on their own. It also lacks "forcecash2" and the two
	 * "aspecteconomy/(...)/" keys the switches handle, so hasEco and getEco send those keys to the
	 * provider lookup. Listed keys with no case in has or get, such as "spaceminas" or
	 * "singlemina-gems", reach the switch default and end in the same lookup. Arrays.asList makes
	 * the list fixed-size: set works, add and remove throw.
	 */
	public static List<String> plugins = Arrays.asList(new String[] { 
			"tokenmanager", "yminaspackets", "ycampo", "steelcash", "ryucreditos", "ymaquinas", "yspawnersshop", "hardgold",
			"ypesca", "yplantacoes", "yminas", "atlasrankup", "stormeconomiasecundaria", "pombadiamonds", "backcash", "zyraalmas", "zyrafazendas",
			"towerfarms", "spaceshop", "spaceminas", "cptokens", "yalmas", "aspecteconomy", "playerpoints", "ypoints", "atlaseconomiasecundaria",
			"tgcash", "ycash", "jh_shop", "magecash", "legendaryeconomy", "nextcash", "wheavelgems", "yrankup", "atlasminas", "atlasminasv2", "stormminas", "ytempoonline",
			"singlemina-clouds", "singlemina-gems"
	});
	/**
	 * Display spellings of the keys in plugins, with "Money" inserted between "ySpawnersShop" and
	 * "HardGold". From that point on, an index into this list does not match the same index in
	 * plugins. Like plugins, it is fixed-size.
	 */
	public static List<String> pluginsRaw = Arrays.asList(new String[] { 
			"TokenManager", "yMinasPackets", "yCampo", "SteelCash", "RyuCreditos", "yMaquinas", "ySpawnersShop", "Money", "HardGold",
			"yPesca", "yPlantacoes", "yMinas", "AtlasRankup", "StormEconomiaSecundaria", "PombaDiamonds", "BackCash", "ZyraAlmas", "ZyraFazendas",
			"TowerFarms", "SpaceShop", "SpaceMinas", "CPTokens", "yAlmas", "AspectEconomy", "PlayerPoints", "yPoints", "AtlasEconomiasecundaria",
			"TGCash", "yCash", "JH_Shop", "MageCash", "LegendaryEconomy", "NextCash", "WheavelGems", "yRankup", "AtlasMinas", "AtlasMinasv2", "StormMinas", "yTempoOnline",
			"SingleMina-Clouds", "SingleMina-Gems"
	});
	/**
	 * Starts as an empty, growable list; unlike the two Arrays.asList lists above, add and remove
	 * work on it.
	 */
	public static List<String> pluginsProvider = new ArrayList<>();

	/**
	 * Answers, as a future, whether the player holds at least preco in the named currency. For a
	 * listed key or "money", the check runs right away on the caller's thread through has and
	 * comes back already complete, so has's catch-all applies and any failure reads as false. Any
	 * other key scans the registered EconomyProvider services for one whose getName equals the
	 * key, ignoring case. Lower-casing the key first does not change that comparison.
	 */
	public static CompletableFuture<Boolean> hasEco(String account, String playerName, double preco, Economy economy) {
		// Only plugins.contains needs the lower-cased key; "Money" and "MONEY" pass through the
		// equalsIgnoreCase test on their own.
		if (plugins.contains(account.toLowerCase()) || account.equalsIgnoreCase("money")) {
			return CompletableFuture.completedFuture(has(account, playerName, preco, economy));
		} else {
			// The stream keeps the first match in the order getRegistrations lists the
			// registrations, so two providers with the same name resolve to whichever comes first.
			RegisteredServiceProvider<EconomyProvider> rsp = Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)
					.stream()
					.filter(e -> e.getProvider().getName().equalsIgnoreCase(account.toLowerCase()))
					.findFirst()
					.orElse(null);
			// A key with no provider is answered as unaffordable rather than raising, so a
			// misspelled key looks the same as a lack of funds.
			if (rsp == null) {
				return CompletableFuture.completedFuture(false);
			}
			
			// The identity thenApplyAsync leaves the value unchanged; it only makes worker's
			// thread complete the returned future. Non-async stages the caller attaches before
			// that moment therefore run on worker. A provider failure passes through as an
			// exceptionally completed future; nothing here turns it into false.
			return rsp.getProvider().has(playerName, preco).thenApplyAsync(v -> v, worker);
		}
	}
	
	/**
	 * Same routing as hasEco but yields the balance. Built-in keys are read synchronously through
	 * get, whose catch-all turns failures into 0.0; other keys go to the matching
	 * EconomyProvider's get.
	 */
	public static CompletableFuture<Double> getEco(String account, String playerName, Economy economy) {
		if (plugins.contains(account.toLowerCase()) || account.equalsIgnoreCase("money")) {
			return CompletableFuture.completedFuture(get(account, playerName, economy));
		} else {
			RegisteredServiceProvider<EconomyProvider> rsp = Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)
					.stream()
					.filter(e -> e.getProvider().getName().equalsIgnoreCase(account.toLowerCase()))
					.findFirst()
					.orElse(null);
			// An unknown key yields 0, the same value as a real empty balance, so the result alone
			// cannot tell the two apart.
			if (rsp == null) {
				return CompletableFuture.completedFuture(0d);
			}
			
			// Same worker step as in hasEco; a failing provider future stays exceptional here
			// instead of becoming 0.
			return rsp.getProvider().get(playerName).thenApplyAsync(v -> v, worker);
		}
	}

	/**
	 * Synchronous balance test that hasEco uses for built-in keys; it can also be called directly
	 * with any key. Most cases read the plugin's balance and compare with >=, so an exact balance
	 * passes: a balance of 10 against a preco of 10 is true. The outer catch turns any Throwable,
	 * Errors included, into false. That covers a plugin that is not loaded and a null from
	 * Bukkit.getPlayerExact when no online player has exactly that name.
	 */
	public static boolean has(String account, String playerName, double preco, Economy economy) {
		try {
			switch (account.toLowerCase()) {
			// Keyed by the online player's UUID, so an offline name fails on getUniqueId and ends
			// as false. A null UserModel for an online player is tested directly and also gives
			// false. Because plugins lacks this key, only a direct call to has reaches this case;
			// hasEco does not.
			case "forcecash2":
				UserModel user = CashPlugin.getPlugin(CashPlugin.class).getUserManager().getUser(Bukkit.getPlayerExact(playerName).getUniqueId());
				return user != null && user.getCash() >= preco;
			case "ypoints":
				// If getPlayer returns null, the getPoints call throws and the catch answers
				// false.
				return yPointsAPI.ypointsapi.getPlayer(playerName).getPoints() >= preco;
			case "playerpoints":
				// Tries the PlayerPoints API first, by UUID. Any Throwable there, an offline
				// player included, switches to PlayerPointsNewAPI by name, so this key can still
				// answer for a player that getPlayerExact cannot find.
				try {
					PlayerPointsAPI api = PlayerPoints.getPlugin(PlayerPoints.class).getAPI();
					return api.look(Bukkit.getPlayerExact(playerName).getUniqueId()) >= preco;
				} catch (Throwable ex) {
					return PlayerPointsNewAPI.has(playerName, preco);
				}
			
			case "jh_shop":
				return Main.getAPI().getPontos(playerName) >= preco;
			case "ycash":
				return yCashAPI.ycashapi.getPlayer(playerName).getPoints() >= preco;
			case "tgcash":
				return me.trow.tgcash.Main.pl.getMoney(playerName) >= preco;
			case "wheavelgems":
				// A new API wrapper around the plugin instance is built on every call; nothing is
				// kept between calls.
				return new API(WheavelGems.getInstance()).getGems(playerName) >= preco;
			case "magecash":
				// This resolves the player by exact name, like the getPlayerExact calls
				// elsewhere.
				return UserDao.get(Bukkit.getPlayerExact(playerName).getUniqueId()).getCash() >= preco;
			case "atlaseconomiasecundaria":
				// Unlike most cases, this one prints the failure's stack trace before answering
				// false; the outer catch would have answered false silently.
				try {
					return Terminal.getPlugin(Terminal.class).getDataManager().get(playerName).getMoney() >= preco;
				} catch (Throwable err) {
					err.printStackTrace();
				}
				return false;
			case "legendaryeconomy":
				// Reads the economy that getDefaultEconomy returns for "ycheques". Every method in
				// this class passes that same name for this key, so all operations on it touch one
				// balance.
				return LegendaryEconomyAPI.getAmount(playerName, LegendaryEconomyAPI.getDefaultEconomy("ycheques")) >= preco;
			case "nextcash":
				// The account lookup is unwrapped with get() inline; a failure from it, or a null
				// account, lands in the outer catch as false.
				Account naccount = NextCashAPI.getInstance().findAccountByOwner(playerName).get();
				return naccount.getBalance() >= preco;
			// The key includes the literal slashes and parentheses and must be passed in that
			// form, in any case. The plain "aspecteconomy" entry in plugins does not match it, so
			// hasEco sends this key to the provider lookup.
			case "aspecteconomy/(cash)/":
				return aspect.economy.api.EconomyProvider.get().getCurrencyBalance(playerName, Currency.Type.CASH) >= preco;
			// Same plugin as the case above, reading the TOKENS currency instead of CASH.
			case "aspecteconomy/(token)/":
				return aspect.economy.api.EconomyProvider.get().getCurrencyBalance(playerName, Currency.Type.TOKENS) >= preco;
			case "yalmas":
				// The retrieved value is unwrapped with get() and compared as a number. A null
				// almas API throws and reads as false through the catch, not through an explicit
				// test like the ymaquinas-style cases below.
				return StoreRegistered.getAlmasAPI().retrievePlayer(playerName).get() >= preco;
			case "money":
				// Only this case reads the economy parameter; a null economy throws and answers
				// false.
				return economy.has(playerName, preco);
			case "yrankup":
				return StoreRegistered.getRankupAPI().getFragmentos(Bukkit.getPlayerExact(playerName)) >= preco;
			case "atlasminas":
				return com.dont.minas.Terminal.getPlugin(com.dont.minas.Terminal.class).getDataManager().get(playerName).getBlocks() >= preco;
			case "atlasminasv2":
				// Reads through the USERS cache with getCached. If that returns null for a player
				// who is not cached, the getBlocks call throws and the answer is false.
				return com.dont.minasv2.Terminal.getPlugin(com.dont.minasv2.Terminal.class).getDataManager().USERS.getCached(playerName).getBlocks() >= preco;
			case "stormminas":
				return PlayerData.get(Bukkit.getPlayerExact(playerName).getUniqueId()).getBlocks() >= preco;
			case "towerfarms":
				// The comparison is left to the member's hasFenos instead of being done with >=
				// here.
				return Farms.getInstance().getMemberDao().getMember(Bukkit.getPlayerExact(playerName).getUniqueId()).hasFenos(preco);
			case "spaceshop":
				return PCashManager.getInstance().get(playerName).getCash() >= preco;
			case "cptokens":
				return CPTokensAPI.getTokens(Bukkit.getPlayerExact(playerName)) >= preco;
			case "zyraalmas":
				return me.dark.night.zyraalmas.dao.UserDao.getInstance().get(playerName) >= preco;
			case "zyrafazendas":
				return me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName).getHectar() >= preco;
			case "stormeconomiasecundaria":
				return StormEconomiaSecundariaAPI.getApi().get(Bukkit.getPlayerExact(playerName)) >= preco;
			case "pombadiamonds":
				return DiamondsAPI.get(Bukkit.getPlayerExact(playerName)) >= preco;
			case "backcash":
				return me.caneca.spookycash.Main.getInstance().getCash(playerName) >= preco;
			case "atlasrankup":
				return com.dont.rankup.Terminal.getPlugin(com.dont.rankup.Terminal.class).getDataManager().get(playerName).getFragments() >= preco;
			case "yminas":
				return StoreRegistered.getMinaAPI().retrievePlayer(playerName).getBlocos() >= preco;
			case "yminaspackets":
				return StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName).getBlocks() >= preco;
			case "yplantacoes":
				// yplantacoes, ymaquinas, yspawnersshop and ytempoonline test their API for null
				// first. A missing API short-circuits the && to false without going through the
				// catch.
				return StoreRegistered.getPlantacaoAPI() != null && StoreRegistered.getPlantacaoAPI().getPlayer(playerName).getMoedas() >= preco;
			case "ypesca":
				return StoreRegistered.getPescaAPI().getPlayer(playerName).getCoin() >= preco;
			case "ycampo":
				return StoreRegistered.getCampoAPI().getPlayer(playerName).getCoin() >= preco;
			case "hardgold":
				return bd.pablo.cash.cash.Main.getInstance().getStorageManager().load(playerName).getGold() >= preco;
			case "ymaquinas":
				// Compares against getLimite, the same value that removeAsync and addAsync lower
				// and raise for this key.
				return StoreRegistered.getMaquinaAPI() != null && StoreRegistered.getMaquinaAPI().getPlayer(playerName).getLimite() >= preco;
			case "yspawnersshop":
				return StoreRegistered.getSpawnersShopAPI() != null && StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).getLimite() >= preco;
			case "ytempoonline":
				return StoreRegistered.getTempoAPI() != null && StoreRegistered.getTempoAPI().retrievePlayer(playerName).getTempo() >= preco;
			case "ryucreditos":
				return RyuCreditosAPI.getCredits(playerName) >= preco;
			case "steelcash":
				// hasUser runs first, so through && a name unknown to SteelCash answers false; the
				// two calls each build their own EconomyAPI.
				return new EconomyAPI().hasUser(playerName) && new EconomyAPI().getBalance(playerName) >= preco;
			case "tokenmanager":
				// The plugin is fetched by its registered name and cast. If it is absent, casting
				// null succeeds, calling getTokens on it throws, and the answer is false.
				// getAsLong turns the token result into a long before the comparison.
				return ((TokenManager) Bukkit.getPluginManager().getPlugin("TokenManager")).getTokens(Bukkit.getPlayerExact(playerName)).getAsLong() >= preco;
			// Reached by every key with no case above, including listed keys such as "spaceminas".
			// The join blocks the caller until the provider's has future completes and the
			// identity step has run on worker.
			default:
				RegisteredServiceProvider<EconomyProvider> rsp = Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)
						.stream()
						.filter(e -> e.getProvider().getName().equalsIgnoreCase(account.toLowerCase()))
						.findFirst()
						.orElse(null);
				if (rsp == null) {
					// Wrapping false in a completed future and joining it gives plain false, the
					// same as returning false directly.
					return CompletableFuture.completedFuture(false).join();
				}
				
				// If the provider's future fails, join throws a CompletionException, which the
				// outer catch turns into false.
				return rsp.getProvider().has(playerName, preco).thenApplyAsync(v -> v, worker).join();
			}
		} catch (Throwable ex){
		return false;
		    }
		}
	
	/**
	 * Mirror of has that returns the raw balance instead of comparing it; the keys, lookups and
	 * fallbacks are the same. Each case's value is returned as a double. Any failure, including an
	 * offline player in the UUID-based and Player-based cases, returns 0.0 from the outer catch,
	 * so a failed read looks like an empty account.
	 */
	public static double get(String account, String playerName, Economy economy) {
		try {
			switch (account.toLowerCase()) {
			case "forcecash2":
				UserModel user = CashPlugin.getPlugin(CashPlugin.class).getUserManager().getUser(Bukkit.getPlayerExact(playerName).getUniqueId());
				// A null UserModel reads as 0.0 without raising.
				return user != null ? user.getCash() : 0.0;
			case "ypoints":
				return yPointsAPI.ypointsapi.getPlayer(playerName).getPoints();
			// Same two-step lookup as in has: PlayerPoints by UUID first, then PlayerPointsNewAPI
			// by name after any Throwable.
			case "playerpoints":
				try {
					PlayerPointsAPI api = PlayerPoints.getPlugin(PlayerPoints.class).getAPI();
					return api.look(Bukkit.getPlayerExact(playerName).getUniqueId());
				} catch (Throwable ex) {
					return PlayerPointsNewAPI.get(playerName);
				}
			case "jh_shop":
				return Main.getAPI().getPontos(playerName);
			case "ycash":
				return yCashAPI.ycashapi.getPlayer(playerName).getPoints();
			case "tgcash":
				return me.trow.tgcash.Main.pl.getMoney(playerName);
			case "wheavelgems":
				return new API(WheavelGems.getInstance()).getGems(playerName);
			case "magecash":
				return UserDao.get(Bukkit.getPlayerExact(playerName).getUniqueId()).getCash();
			// Prints the failure and returns 0; the outer catch would have returned 0.0 with no
			// trace.
			case "atlaseconomiasecundaria":
				try {
					return Terminal.getPlugin(Terminal.class).getDataManager().get(playerName).getMoney();
				} catch (Throwable err) {
					err.printStackTrace();
				}
				return 0d;
			case "legendaryeconomy":
				return LegendaryEconomyAPI.getAmount(playerName, LegendaryEconomyAPI.getDefaultEconomy("ycheques"));
			case "nextcash":
				Account naccount = NextCashAPI.getInstance().findAccountByOwner(playerName).get();
				return naccount.getBalance();
			case "aspecteconomy/(cash)/":
				return aspect.economy.api.EconomyProvider.get().getCurrencyBalance(playerName, Currency.Type.CASH);
			case "aspecteconomy/(token)/":
				return aspect.economy.api.EconomyProvider.get().getCurrencyBalance(playerName, Currency.Type.TOKENS);
			case "yalmas":
				return StoreRegistered.getAlmasAPI().retrievePlayer(playerName).get();
			case "money":
				// Vault balance by player name; no other case in get reads the economy argument.
				return economy.getBalance(playerName);
			case "yrankup":
				return StoreRegistered.getRankupAPI().getFragmentos(Bukkit.getPlayerExact(playerName));
			case "atlasminas":
				return com.dont.minas.Terminal.getPlugin(com.dont.minas.Terminal.class).getDataManager().get(playerName).getBlocks();
			case "atlasminasv2":
				return com.dont.minasv2.Terminal.getPlugin(com.dont.minasv2.Terminal.class).getDataManager().USERS.getCached(playerName).getBlocks();
			case "stormminas":
				return PlayerData.get(Bukkit.getPlayerExact(playerName).getUniqueId()).getBlocks();
			case "towerfarms":
				return Farms.getInstance().getMemberDao().getMember(Bukkit.getPlayerExact(playerName).getUniqueId()).getFenos();
			case "spaceshop":
				return PCashManager.getInstance().get(playerName).getCash();
			case "cptokens":
				return CPTokensAPI.getTokens(Bukkit.getPlayerExact(playerName));
			case "zyraalmas":
				return me.dark.night.zyraalmas.dao.UserDao.getInstance().get(playerName);
			case "zyrafazendas":
				return me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName).getHectar();
			case "stormeconomiasecundaria":
				return StormEconomiaSecundariaAPI.getApi().get(Bukkit.getPlayerExact(playerName));
			case "pombadiamonds":
				return DiamondsAPI.get(Bukkit.getPlayerExact(playerName));
			case "backcash":
				return me.caneca.spookycash.Main.getInstance().getCash(playerName);
			case "atlasrankup":
				return com.dont.rankup.Terminal.getPlugin(com.dont.rankup.Terminal.class).getDataManager().get(playerName).getFragments();
			case "yminas":
				return StoreRegistered.getMinaAPI().retrievePlayer(playerName).getBlocos();
			case "yminaspackets":
				return StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName).getBlocks();
			case "yplantacoes":
				// When the yplantacoes, ymaquinas, yspawnersshop or ytempoonline API is missing,
				// these ternaries yield a literal 0, which becomes 0.0 on return.
				return StoreRegistered.getPlantacaoAPI() != null ? StoreRegistered.getPlantacaoAPI().getPlayer(playerName).getMoedas() : 0;
			case "ypesca":
				return StoreRegistered.getPescaAPI().getPlayer(playerName).getCoin();
			case "ycampo":
				return StoreRegistered.getCampoAPI().getPlayer(playerName).getCoin();
			case "hardgold":
				return bd.pablo.cash.cash.Main.getInstance().getStorageManager().load(playerName).getGold();
			case "ymaquinas":
				return StoreRegistered.getMaquinaAPI() != null ? StoreRegistered.getMaquinaAPI().getPlayer(playerName).getLimite() : 0;
			case "yspawnersshop":
				return StoreRegistered.getSpawnersShopAPI() != null ? StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).getLimite() : 0;
			case "ytempoonline":
				return StoreRegistered.getTempoAPI() != null ? StoreRegistered.getTempoAPI().retrievePlayer(playerName).getTempo() : 0;
			case "ryucreditos":
				return RyuCreditosAPI.getCredits(playerName);
			case "steelcash":
				// A name unknown to SteelCash reads as 0.0 through hasUser rather than through the
				// catch.
				return new EconomyAPI().hasUser(playerName) ? new EconomyAPI().getBalance(playerName) : 0.0;
			case "tokenmanager":
				// getAsLong gives a long, which widens to double on return. If TokenManager is
				// absent, calling getTokens on the null plugin throws and the result is 0.0.
				return ((TokenManager) Bukkit.getPluginManager().getPlugin("TokenManager")).getTokens(Bukkit.getPlayerExact(playerName)).getAsLong();
			// Joins the provider's get future, blocking the caller. If that future fails, join
			// throws and the outer catch returns 0.0.
			default:
				RegisteredServiceProvider<EconomyProvider> rsp = Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)
						.stream()
						.filter(e -> e.getProvider().getName().equalsIgnoreCase(account.toLowerCase()))
						.findFirst()
						.orElse(null);
				if (rsp == null) {
					// Equivalent to returning 0.0 directly.
					return CompletableFuture.completedFuture(0d).join();
				}
				
				return rsp.getProvider().get(playerName).thenApplyAsync(v -> v, worker).join();
			}
		} catch (Throwable on){
		return 0.0;
		    }
		}

	/**
	 * Builds a task that takes preco from the player and returns its future at once; the plugin
	 * call runs later on Async.getWorker(). The provider branch is the exception: its future comes
	 * straight from the provider's remove. The outer catch covers only the work done before any
	 * task is queued, mainly the provider lookup. An exception inside a queued task, such as an
	 * offline player for the UUID-based keys, completes the returned future exceptionally, and
	 * nothing here prints it. No case checks that the balance covers preco first.
	 */
	public static CompletableFuture<Void> removeAsync(String account, String playerName, double preco, Economy economy) {
		try {
			switch (account.toLowerCase()) {
			case "forcecash2":
				// Reads cash and writes cash minus preco in the same task: 100 cash with preco 30
				// sets 70, and 5 with preco 8 sets -3. A null UserModel is skipped and the future
				// completes normally.
				return CompletableFuture.runAsync(() -> {
					UserModel user = CashPlugin.getPlugin(CashPlugin.class).getUserManager().getUser(Bukkit.getPlayerExact(playerName).getUniqueId());
					if (user != null) {
						user.setCash(user.getCash() - preco);
					}				
				}, Async.getWorker());
			case "ypoints":
				return CompletableFuture.runAsync(() -> yPointsAPI.ypointsapi.removePoints(yPointsAPI.ypointsapi.getPlayer(playerName), preco), Async.getWorker());
			case "playerpoints":
				// The PlayerPoints path truncates preco to int, so a preco of 2.9 takes 2. The
				// PlayerPointsNewAPI fallback receives the full double.
				return CompletableFuture.runAsync(() -> {
					try {
					PlayerPointsAPI api = PlayerPoints.getPlugin(PlayerPoints.class).getAPI();
					api.take(Bukkit.getPlayerExact(playerName).getUniqueId(), (int) preco);
					} catch (Throwable err) {
						PlayerPointsNewAPI.take(playerName, preco);
					}
				}, Async.getWorker());
			case "jh_shop":
				return CompletableFuture.runAsync(() -> Main.getAPI().removePontos(playerName, preco), Async.getWorker());
			case "ycash":
				return CompletableFuture.runAsync(() -> yCashAPI.ycashapi.removePoints(yCashAPI.ycashapi.getPlayer(playerName), preco), Async.getWorker());
			case "tgcash":
				return CompletableFuture.runAsync(() -> me.trow.tgcash.Main.pl.tirarMoney(playerName, preco), Async.getWorker());
			case "wheavelgems":
				return CompletableFuture.runAsync(() -> new API(WheavelGems.getInstance()).removeGems(playerName, preco), Async.getWorker());
			case "magecash":
				return CompletableFuture.runAsync(() -> {
					// This branch looks the player up by exact name and throws inside the task if
					// no online player matches.
					net.rodrigocarvalho.magecash.factory.User muser = UserDao.get(Bukkit.getPlayerExact(playerName).getUniqueId());
					muser.setCash(muser.getCash() - preco);
				}, Async.getWorker());
			case "atlaseconomiasecundaria":
				// "Cheque" is passed along with every change to this key, as with addMoney and
				// setMoney elsewhere in the class. Unlike the synchronous methods, no inner catch
				// prints a failure here; it only fails the future.
				return CompletableFuture.runAsync(() -> Terminal.getPlugin(Terminal.class).getDataManager().get(playerName).removeMoney(preco, "Cheque"), Async.getWorker());
			case "legendaryeconomy":
				return CompletableFuture.runAsync(() -> LegendaryEconomyAPI.removeAmount(playerName, LegendaryEconomyAPI.getDefaultEconomy("ycheques"), preco),
						Async.getWorker());
			case "nextcash":
				return CompletableFuture.runAsync(() -> {
					// The account lookup and its get() run inside the task, so a slow or failing
					// lookup affects only the worker thread and the returned future.
					Account naccount = NextCashAPI.getInstance().findAccountByOwner(playerName).get();
					naccount.withdrawAmount(preco);
				}, Async.getWorker());
			case "aspecteconomy/(cash)/":
				return CompletableFuture.runAsync(() -> aspect.economy.api.EconomyProvider.get().removeCurrencyBalance(playerName, Currency.Type.CASH, preco), Async.getWorker());
			case "aspecteconomy/(token)/":
				return CompletableFuture.runAsync(() -> aspect.economy.api.EconomyProvider.get().removeCurrencyBalance(playerName, Currency.Type.TOKENS, preco), Async.getWorker());
			case "yalmas":
				return CompletableFuture.runAsync(() -> {
					// With no almas API the task returns quietly and the future completes
					// normally, as if the removal had happened. The synchronous remove has no such
					// check.
					if (StoreRegistered.getAlmasAPI() == null) return;
					StoreRegistered.getAlmasAPI().retrievePlayer(playerName).remove(preco);
				}, Async.getWorker());
			case "money":
				// Vault's EconomyResponse from withdrawPlayer is discarded, so a refused
				// withdrawal still completes the future normally.
				return CompletableFuture.runAsync(() -> economy.withdrawPlayer(playerName, preco), Async.getWorker());
			case "yrankup":
				return CompletableFuture.runAsync(() -> {
					// Same quiet return as yalmas when the rankup API is missing.
					if (StoreRegistered.getRankupAPI() == null) return;
					StoreRegistered.getRankupAPI().removeFragmentos(Bukkit.getPlayerExact(playerName), preco);
				}, Async.getWorker());
			case "atlasminas":
				return CompletableFuture.runAsync(() -> {
					// Read-modify-write on the cached User: 500 blocks with preco 120 sets 380.
					com.dont.minas.models.database.User user = com.dont.minas.Terminal.getPlugin(com.dont.minas.Terminal.class).getDataManager().get(playerName);
					user.setBlocks(user.getBlocks() - preco);
				}, Async.getWorker());
			case "atlasminasv2":
				return CompletableFuture.runAsync(() -> {
					// Same arithmetic through the USERS cache. If getCached returns null, the task
					// throws and its future fails.
					com.dont.minasv2.models.database.User user = com.dont.minasv2.Terminal.getPlugin(com.dont.minasv2.Terminal.class).getDataManager().USERS.getCached(playerName);
					user.setBlocks(user.getBlocks() - preco);
				}, Async.getWorker());
			case "stormminas":
				// The player must be online, since getPlayerExact supplies the UUID; otherwise the
				// task fails.
				return CompletableFuture.runAsync(() -> PlayerData.get(Bukkit.getPlayerExact(playerName).getUniqueId()).removeBlocks(preco), Async.getWorker());
			case "towerfarms":
				// withdrawFenos receives preco unchanged; the subtraction is done by that member
				// object, not here.
				return CompletableFuture.runAsync(
						() -> Farms.getInstance().getMemberDao().getMember(Bukkit.getPlayerExact(playerName).getUniqueId()).withdrawFenos(preco),
						Async.getWorker());
			case "spaceshop":
				// get(playerName) is called twice, once to pick the record to write and once to
				// read its cash. Both calls must return the same record for the subtraction to
				// land on it.
				return CompletableFuture.runAsync(
						() -> PCashManager.getInstance().get(playerName).setCash(PCashManager.getInstance().get(playerName).getCash() - preco),
						Async.getWorker());
			case "cptokens":
				// The difference is rounded up to int before it is written. With 10 tokens and
				// preco 2.5 it writes 8, so the player loses 2.
				return CompletableFuture.runAsync(() -> CPTokensAPI.setTokens(Bukkit.getPlayerExact(playerName),
						(int) Math.ceil(CPTokensAPI.getTokens(Bukkit.getPlayerExact(playerName)) - preco)), Async.getWorker());
			case "zyraalmas":
				// The DAO stores the value by name: get returns the number, and set replaces it
				// with that number minus preco.
				return CompletableFuture.runAsync(() -> me.dark.night.zyraalmas.dao.UserDao.getInstance().set(playerName,
						me.dark.night.zyraalmas.dao.UserDao.getInstance().get(playerName) - preco), Async.getWorker());
			case "zyrafazendas":
				// Same read-modify-write, on the Hectar field of the record the DAO returns.
				return CompletableFuture.runAsync(() -> me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName)
						.setHectar(me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName).getHectar() - preco), Async.getWorker());
			case "stormeconomiasecundaria":
				return CompletableFuture.runAsync(() -> StormEconomiaSecundariaAPI.getApi().withdraw(Bukkit.getPlayerExact(playerName), preco), Async.getWorker());
			case "pombadiamonds":
				return CompletableFuture.runAsync(() -> DiamondsAPI.remove(Bukkit.getPlayerExact(playerName), preco), Async.getWorker());
			case "backcash":
				return CompletableFuture.runAsync(() -> {
					// Read then set on the plugin's main instance: 50 cash with preco 20 writes
					// 30.
					me.caneca.spookycash.Main.getInstance().setCash(playerName,
							me.caneca.spookycash.Main.getInstance().getCash(playerName) - preco);
				}, Async.getWorker());
			case "atlasrankup":
				return CompletableFuture.runAsync(() -> {
					com.dont.rankup.models.database.User user = com.dont.rankup.Terminal.getPlugin(com.dont.rankup.Terminal.class).getDataManager().get(playerName);
					user.setFragments(user.getFragments() - preco);
				}, Async.getWorker());
			case "yminas":
				return CompletableFuture.runAsync(() -> {
					// A missing mina API ends the task quietly and completes the future normally
					// with nothing removed. retrievePlayer is called twice, once for the target of
					// setBlocos and once for the current blocos.
					if (StoreRegistered.getMinaAPI() == null) return;
					StoreRegistered.getMinaAPI().retrievePlayer(playerName)
							.setBlocos(StoreRegistered.getMinaAPI().retrievePlayer(playerName).getBlocos() - preco);
				}, Async.getWorker());
			case "yminaspackets":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getMinasPacketsAPI() == null) return;
					StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName)
							.setBlocks(StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName).getBlocks() - preco);
				}, Async.getWorker());
			case "yplantacoes":
				return CompletableFuture.runAsync(() -> {
					// removeMoedas does the subtraction itself; the null guard again lets the
					// future complete normally when the API is absent.
					if (StoreRegistered.getPlantacaoAPI() != null) {
						StoreRegistered.getPlantacaoAPI().getPlayer(playerName).removeMoedas(preco);
					}
				}, Async.getWorker());
			case "ypesca":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getPescaAPI() != null) {
						StoreRegistered.getPescaAPI().getPlayer(playerName).removeCoin(preco);
					}
				}, Async.getWorker());
			case "ycampo":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getCampoAPI() != null) {
						StoreRegistered.getCampoAPI().getPlayer(playerName).removeCoin(preco);
					}
				}, Async.getWorker());
			case "hardgold":
				return CompletableFuture.runAsync(() -> {
					bd.pablo.cash.cash.system.Account goldAccount = bd.pablo.cash.cash.Main.getInstance().getStorageManager().load(playerName);
					// Gold is a long, so the difference is rounded up. With 10 gold and preco 2.5
					// it writes 8.
					goldAccount.setGold((long) Math.ceil(goldAccount.getGold() - preco));
				}, Async.getWorker());
			case "ymaquinas":
				return CompletableFuture.runAsync(() -> {
					// Lowers the limit by preco and writes it back: a limite of 10 with preco 3
					// becomes 7.
					if (StoreRegistered.getMaquinaAPI() != null) {
						StoreRegistered.getMaquinaAPI().getPlayer(playerName).setLimite(StoreRegistered.getMaquinaAPI().getPlayer(playerName).getLimite() - preco);
					}
				}, Async.getWorker());
			case "yspawnersshop":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getSpawnersShopAPI() != null) {
						StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).setLimite(StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).getLimite() - preco);
					}
				}, Async.getWorker());
			case "ytempoonline":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getTempoAPI() != null) {
						StoreRegistered.getTempoAPI().retrievePlayer(playerName).setTempo(StoreRegistered.getTempoAPI().retrievePlayer(playerName).getTempo() - preco);
					}
				}, Async.getWorker());
			case "ryucreditos":
				return CompletableFuture.runAsync(() -> RyuCreditosAPI.removeCredits(playerName, preco), Async.getWorker());
			case "steelcash":
				return CompletableFuture.runAsync(() -> {
					// An unknown SteelCash user is skipped; withdrawn is reached only after
					// hasUser succeeds.
					if (new EconomyAPI().hasUser(playerName)) {
						new EconomyAPI().withdrawn(playerName, preco);
					}
				}, Async.getWorker());
			case "tokenmanager":
				// preco is cast to long, so the fraction is dropped: 4.7 removes 4 tokens.
				return CompletableFuture
						.runAsync(() -> ((TokenManager) Bukkit.getPluginManager().getPlugin("TokenManager")).removeTokens(Bukkit.getPlayerExact(playerName), (long) preco),
								Async.getWorker());
			// The lookup runs on the caller's thread before any task exists, so a failure here is
			// caught and returned as an already completed future.
			default:
				RegisteredServiceProvider<EconomyProvider> rsp = Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)
						.stream()
						.filter(e -> e.getProvider().getName().equalsIgnoreCase(account.toLowerCase()))
						.findFirst()
						.orElse(null);
				if (rsp == null) {
					// An unknown key gives a completed future, the same result a successful
					// removal gives.
					return CompletableFuture.completedFuture(null);
				}
				
				// The provider's own future is returned as it is, with no step onto worker or
				// Async.getWorker(), so it completes on whatever thread the provider uses.
				return rsp.getProvider().remove(playerName, preco);
			}
		} catch (Throwable ex){
		return CompletableFuture.completedFuture(null);	
		    }
		}

	/**
	 * Counterpart of removeAsync that adds preco. Keys, executor and error handling are the same,
	 * with each subtraction replaced by an addition or deposit. Rounding differs for the integer
	 * currencies: cptokens and hardgold truncate the sum toward zero here, while removeAsync
	 * rounds their difference up. playerpoints and tokenmanager truncate preco itself in both
	 * methods.
	 */
	public static CompletableFuture<Void> addAsync(String account, String playerName, double preco, Economy economy) {
		try {
			switch (account.toLowerCase()) {
			case "forcecash2":
				return CompletableFuture.runAsync(() -> {
					UserModel user = CashPlugin.getPlugin(CashPlugin.class).getUserManager().getUser(Bukkit.getPlayerExact(playerName).getUniqueId());
					if (user != null) {
						user.setCash(user.getCash() + preco);
					}				
				}, Async.getWorker());
			case "ypoints":
				return CompletableFuture.runAsync(() -> yPointsAPI.ypointsapi.addPoints(yPointsAPI.ypointsapi.getPlayer(playerName), preco), Async.getWorker());
			case "playerpoints":
				return CompletableFuture.runAsync(() -> {
					try {
					PlayerPointsAPI api = PlayerPoints.getPlugin(PlayerPoints.class).getAPI();
					// give receives (int) preco, so 2.9 adds 2; the PlayerPointsNewAPI fallback
					// gets the full value.
					api.give(Bukkit.getPlayerExact(playerName).getUniqueId(), (int) preco);
					} catch (Throwable err) {
						PlayerPointsNewAPI.add(playerName, preco);
					}
				}, Async.getWorker());
			case "jh_shop":
				return CompletableFuture.runAsync(() -> Main.getAPI().addPontos(playerName, preco), Async.getWorker());
			case "ycash":
				return CompletableFuture.runAsync(() -> yCashAPI.ycashapi.addPoints(yCashAPI.ycashapi.getPlayer(playerName), preco), Async.getWorker());
			case "tgcash":
				return CompletableFuture.runAsync(() -> me.trow.tgcash.Main.pl.addMoney(playerName, preco), Async.getWorker());
			case "wheavelgems":
				return CompletableFuture.runAsync(() -> new API(WheavelGems.getInstance()).addGems(playerName, preco), Async.getWorker());
			case "magecash":
				return CompletableFuture.runAsync(() -> {
					net.rodrigocarvalho.magecash.factory.User muser = UserDao.get(Bukkit.getPlayerExact(playerName).getUniqueId());
					muser.setCash(muser.getCash() + preco);
				}, Async.getWorker());
			case "atlaseconomiasecundaria":
				return CompletableFuture.runAsync(() -> Terminal.getPlugin(Terminal.class).getDataManager().get(playerName).addMoney(preco, "Cheque"), Async.getWorker());
			case "legendaryeconomy":
				return CompletableFuture.runAsync(() -> LegendaryEconomyAPI.addAmount(playerName, LegendaryEconomyAPI.getDefaultEconomy("ycheques"), preco),
						Async.getWorker());
			case "nextcash":
				return CompletableFuture.runAsync(() -> {
					Account naccount = NextCashAPI.getInstance().findAccountByOwner(playerName).get();
					naccount.depositAmount(preco);
				}, Async.getWorker());
			case "aspecteconomy/(cash)/":
				return CompletableFuture.runAsync(() -> aspect.economy.api.EconomyProvider.get().addCurrencyBalance(playerName, Currency.Type.CASH, preco), Async.getWorker());
			case "aspecteconomy/(token)/":
				return CompletableFuture.runAsync(() -> aspect.economy.api.EconomyProvider.get().addCurrencyBalance(playerName, Currency.Type.TOKENS, preco), Async.getWorker());
			case "yalmas":
				return CompletableFuture.runAsync(() -> {
					// Same quiet return as in removeAsync when the almas API is missing; the
					// future still completes normally.
					if (StoreRegistered.getAlmasAPI() == null) return;
					StoreRegistered.getAlmasAPI().retrievePlayer(playerName).add(preco);
				}, Async.getWorker());
			case "money":
				// Vault's EconomyResponse is ignored, so the future completes normally even if the
				// deposit was refused.
				return CompletableFuture.runAsync(() -> economy.depositPlayer(playerName, preco), Async.getWorker());
			case "yrankup":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getRankupAPI() == null) return;
					StoreRegistered.getRankupAPI().addFragmentos(Bukkit.getPlayerExact(playerName), preco);
				}, Async.getWorker());
			case "atlasminas":
				return CompletableFuture.runAsync(() -> {
					com.dont.minas.models.database.User user = com.dont.minas.Terminal.getPlugin(com.dont.minas.Terminal.class).getDataManager().get(playerName);
					user.setBlocks(user.getBlocks() + preco);
				}, Async.getWorker());
			case "atlasminasv2":
				return CompletableFuture.runAsync(() -> {
					com.dont.minasv2.models.database.User user = com.dont.minasv2.Terminal.getPlugin(com.dont.minasv2.Terminal.class).getDataManager().USERS.getCached(playerName);
					user.setBlocks(user.getBlocks() + preco);
				}, Async.getWorker());
			case "stormminas":
				return CompletableFuture.runAsync(() -> PlayerData.get(Bukkit.getPlayerExact(playerName).getUniqueId()).addBlocks(preco), Async.getWorker());
			case "towerfarms":
				return CompletableFuture.runAsync(
						() -> Farms.getInstance().getMemberDao().getMember(Bukkit.getPlayerExact(playerName).getUniqueId()).depositFenos(preco),
						Async.getWorker());
			case "spaceshop":
				return CompletableFuture.runAsync(
						() -> PCashManager.getInstance().get(playerName).setCash(PCashManager.getInstance().get(playerName).getCash() + preco),
						Async.getWorker());
			case "cptokens":
				// The sum is truncated to int: 10 tokens plus preco 2.5 writes 12. removeAsync
				// with the same numbers writes 8, so removing 2.5 and then adding 2.5 takes 10 to
				// 8 and back to 10.
				return CompletableFuture.runAsync(() -> CPTokensAPI.setTokens(Bukkit.getPlayerExact(playerName),
						(int) (CPTokensAPI.getTokens(Bukkit.getPlayerExact(playerName)) + preco)), Async.getWorker());
			case "zyraalmas":
				return CompletableFuture.runAsync(() -> me.dark.night.zyraalmas.dao.UserDao.getInstance().set(playerName,
						me.dark.night.zyraalmas.dao.UserDao.getInstance().get(playerName) + preco), Async.getWorker());
			case "zyrafazendas":
				return CompletableFuture.runAsync(() -> me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName)
						.setHectar(me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName).getHectar() + preco), Async.getWorker());
			case "stormeconomiasecundaria":
				return CompletableFuture.runAsync(() -> StormEconomiaSecundariaAPI.getApi().deposit(Bukkit.getPlayerExact(playerName), preco), Async.getWorker());
			case "pombadiamonds":
				return CompletableFuture.runAsync(() -> DiamondsAPI.add(Bukkit.getPlayerExact(playerName), preco), Async.getWorker());
			case "backcash":
				return CompletableFuture.runAsync(() -> {
					me.caneca.spookycash.Main.getInstance().setCash(playerName,
							me.caneca.spookycash.Main.getInstance().getCash(playerName) + preco);
				}, Async.getWorker());
			case "atlasrankup":
				return CompletableFuture.runAsync(() -> {
					com.dont.rankup.models.database.User user = com.dont.rankup.Terminal.getPlugin(com.dont.rankup.Terminal.class).getDataManager().get(playerName);
					user.setFragments(user.getFragments() + preco);
				}, Async.getWorker());
			case "yminas":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getMinaAPI() == null) return;
					StoreRegistered.getMinaAPI().retrievePlayer(playerName)
							.setBlocos(StoreRegistered.getMinaAPI().retrievePlayer(playerName).getBlocos() + preco);
				}, Async.getWorker());
			case "yminaspackets":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getMinasPacketsAPI() == null) return;
					StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName)
							.setBlocks(StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName).getBlocks() + preco);
				}, Async.getWorker());
			case "yplantacoes":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getPlantacaoAPI() != null) {
						StoreRegistered.getPlantacaoAPI().getPlayer(playerName).addMoedas(preco);
					}
				}, Async.getWorker());
			case "ypesca":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getPescaAPI() != null) {
						StoreRegistered.getPescaAPI().getPlayer(playerName).addCoin(preco);
					}
				}, Async.getWorker());
			case "ycampo":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getCampoAPI() != null) {
						StoreRegistered.getCampoAPI().getPlayer(playerName).addCoin(preco);
					}
				}, Async.getWorker());
			case "hardgold":
				return CompletableFuture.runAsync(() -> {
					bd.pablo.cash.cash.system.Account goldAccount = bd.pablo.cash.cash.Main.getInstance().getStorageManager().load(playerName);
					// The cast drops the fraction of the sum: 10 gold plus 2.5 writes 12.
					goldAccount.setGold((long) (goldAccount.getGold() + preco));
				}, Async.getWorker());
			case "ymaquinas":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getMaquinaAPI() != null) {
						StoreRegistered.getMaquinaAPI().getPlayer(playerName).setLimite(StoreRegistered.getMaquinaAPI().getPlayer(playerName).getLimite() + preco);
					}
				}, Async.getWorker());
			case "yspawnersshop":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getSpawnersShopAPI() != null) {
						StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).setLimite(StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).getLimite() + preco);
					}
				}, Async.getWorker());
			case "ytempoonline":
				return CompletableFuture.runAsync(() -> {
					if (StoreRegistered.getTempoAPI() != null) {
						StoreRegistered.getTempoAPI().retrievePlayer(playerName).setTempo(StoreRegistered.getTempoAPI().retrievePlayer(playerName).getTempo() + preco);
					}
				}, Async.getWorker());
			case "ryucreditos":
				return CompletableFuture.runAsync(() -> RyuCreditosAPI.addCredits(playerName, preco), Async.getWorker());
			case "steelcash":
				return CompletableFuture.runAsync(() -> {
					if (new EconomyAPI().hasUser(playerName)) {
						new EconomyAPI().deposit(playerName, preco);
					}
				}, Async.getWorker());
			case "tokenmanager":
				// (long) preco drops the fraction, so 4.7 adds 4 tokens.
				return CompletableFuture
						.runAsync(() -> ((TokenManager) Bukkit.getPluginManager().getPlugin("TokenManager")).addTokens(Bukkit.getPlayerExact(playerName), (long) preco),
								Async.getWorker());
			// Same provider lookup as removeAsync. The provider's add future is returned directly,
			// and an unknown key gives a completed future as if the deposit had succeeded.
			default:
				RegisteredServiceProvider<EconomyProvider> rsp = Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)
						.stream()
						.filter(e -> e.getProvider().getName().equalsIgnoreCase(account.toLowerCase()))
						.findFirst()
						.orElse(null);
				if (rsp == null) {
					return CompletableFuture.completedFuture(null);
				}
				
				return rsp.getProvider().add(playerName, preco);
			}
		} catch (Throwable ex){
		return CompletableFuture.completedFuture(null);	
		    }
	}

	/**
	 * This overwrites the balance with preco synchronously on the calling thread. Every Throwable
	 * is caught and its stack trace printed.
	 */
	public static void set(String account, String playerName, double preco, Economy economy) {
		// Most cases call the plugin's own setter. money and pombadiamonds are handled by removing
		// the whole current balance and then adding preco. playerpoints and cptokens cast preco to
		// int, and hardgold and tokenmanager cast it to long, dropping any fraction: 7.9 stores 7.
		try {
			switch (account.toLowerCase()) {
			case "forcecash2":
				UserModel user = CashPlugin.getPlugin(CashPlugin.class).getUserManager().getUser(Bukkit.getPlayerExact(playerName).getUniqueId());
				if (user != null) {
					user.setCash(preco);
				}
				break;
			case "ypoints":
				yPointsAPI.ypointsapi.setPoints(yPointsAPI.ypointsapi.getPlayer(playerName), preco);
				break;
			// PlayerPoints receives (int) preco; after any failure the fallback sets the full
			// double by name.
			case "playerpoints":
				try {
					PlayerPointsAPI api = PlayerPoints.getPlugin(PlayerPoints.class)
							.getAPI();
					api.set(Bukkit.getPlayerExact(playerName).getUniqueId(), (int) preco);
				} catch (Throwable err) {
					PlayerPointsNewAPI.set(playerName, preco);
				}
				break;
			case "jh_shop":
				Main.getAPI().setPontos(playerName, preco);
				break;
			case "ycash":
				yCashAPI.ycashapi.setPoints(yCashAPI.ycashapi.getPlayer(playerName), preco);
				break;
			case "tgcash":
				me.trow.tgcash.Main.pl.setMoney(playerName, preco);
				break;
			case "wheavelgems":
				new API(WheavelGems.getInstance()).setGems(playerName, preco);
				break;
			case "magecash":
				UserDao.get(Bukkit.getPlayerExact(playerName).getUniqueId()).setCash(preco);
				break;
			case "atlaseconomiasecundaria":
				try {
					// The inner catch prints the failure and the case breaks, so this key never
					// reaches the outer catch; either way a trace is printed.
					Terminal.getPlugin(Terminal.class).getDataManager().get(playerName).setMoney(preco, "Cheque");
				} catch (Throwable err) {
					err.printStackTrace();
				}
				break;
			case "legendaryeconomy":
				LegendaryEconomyAPI.setAmount(playerName, LegendaryEconomyAPI.getDefaultEconomy("ycheques"), preco);
				break;
			case "nextcash":
				Account naccount = NextCashAPI.getInstance().findAccountByOwner(playerName).get();
				naccount.setBalance(preco);
				break;
			case "aspecteconomy/(cash)/":
				aspect.economy.api.EconomyProvider.get().setCurrencyBalance(playerName, Currency.Type.CASH, preco);
				break;
			case "aspecteconomy/(token)/":
				aspect.economy.api.EconomyProvider.get().setCurrencyBalance(playerName, Currency.Type.TOKENS, preco);
				break;
			case "yalmas":
				// No null check on getAlmasAPI, unlike removeAsync and addAsync; an absent API
				// throws and the outer catch prints it.
				StoreRegistered.getAlmasAPI().retrievePlayer(playerName).set(preco);
				break;
			case "money":
				// Vault is driven in two calls: withdraw the whole current balance, then deposit
				// preco. With 40 on the account and preco 100, it withdraws 40 and deposits 100,
				// leaving 100. Neither EconomyResponse is read.
				economy.withdrawPlayer(playerName, economy.getBalance(playerName));
				economy.depositPlayer(playerName, preco);
				break;
			case "yrankup":
				StoreRegistered.getRankupAPI().setFragmentos(Bukkit.getPlayerExact(playerName), preco);
				break;
			case "atlasminas":
				com.dont.minas.Terminal.getPlugin(com.dont.minas.Terminal.class).getDataManager().get(playerName).setBlocks(preco);
				break;
			case "atlasminasv2":
				com.dont.minasv2.Terminal.getPlugin(com.dont.minasv2.Terminal.class).getDataManager().USERS.getCached(playerName).setBlocks(preco);
				break;
			case "stormminas":
				PlayerData.get(Bukkit.getPlayerExact(playerName).getUniqueId()).setBlocks(preco);
				break;
			case "towerfarms":
				Farms.getInstance().getMemberDao().getMember(Bukkit.getPlayerExact(playerName).getUniqueId()).setFenos(preco);
				break;
			case "spaceshop":
				PCashManager.getInstance().get(playerName).setCash(preco);
				break;
			case "cptokens":
				CPTokensAPI.setTokens(Bukkit.getPlayerExact(playerName), (int) preco);
				break;
			case "zyraalmas":
				me.dark.night.zyraalmas.dao.UserDao.getInstance().set(playerName, preco);
				break;
			case "zyrafazendas":
				me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName).setHectar(preco);
				break;
			case "stormeconomiasecundaria":
				StormEconomiaSecundariaAPI.getApi().set(Bukkit.getPlayerExact(playerName), preco);
				break;
			case "pombadiamonds":
				// Same two-step approach: remove the amount DiamondsAPI.get reports, then add
				// preco. The player is looked up three times and must be online for each lookup.
				DiamondsAPI.remove(Bukkit.getPlayerExact(playerName), DiamondsAPI.get(Bukkit.getPlayerExact(playerName)));
				DiamondsAPI.add(Bukkit.getPlayerExact(playerName), preco);
				break;
			case "backcash":
				me.caneca.spookycash.Main.getInstance().setCash(playerName, preco);
				break;
			case "atlasrankup":
				com.dont.rankup.Terminal.getPlugin(com.dont.rankup.Terminal.class).getDataManager().get(playerName).setFragments(preco);
				break;
			case "yminas":
				StoreRegistered.getMinaAPI().retrievePlayer(playerName).setBlocos(preco);
				break;
			case "yminaspackets":
				StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName).setBlocks(preco);
				break;
			case "yplantacoes":
				if (StoreRegistered.getPlantacaoAPI() != null) {
					StoreRegistered.getPlantacaoAPI().getPlayer(playerName).setMoedas(preco);
				}
				break;
			case "ypesca":
				// Unlike yplantacoes and ymaquinas, ypesca and ycampo do not test their API for
				// null here; a missing API throws into the outer catch.
				StoreRegistered.getPescaAPI().getPlayer(playerName).setCoin(preco);
				break;
			case "ycampo":
				StoreRegistered.getCampoAPI().getPlayer(playerName).setCoin(preco);
				break;
			case "hardgold":
				// (long) preco truncates, so 9.9 stores 9 gold.
				bd.pablo.cash.cash.Main.getInstance().getStorageManager().load(playerName).setGold((long) preco);
				break;
			case "ymaquinas":
				if (StoreRegistered.getMaquinaAPI() != null) {
					StoreRegistered.getMaquinaAPI().getPlayer(playerName).setLimite(preco);
				}
				break;
			case "yspawnersshop":
				if (StoreRegistered.getSpawnersShopAPI() != null) {
					StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).setLimite(preco);
				}
				break;
			case "ytempoonline":
				if (StoreRegistered.getTempoAPI() != null) {
					StoreRegistered.getTempoAPI().retrievePlayer(playerName).setTempo(preco);
				}
				break;
			case "ryucreditos":
				RyuCreditosAPI.setCredits(playerName, preco);
				break;
			case "steelcash":
				if (new EconomyAPI().hasUser(playerName)) {
					new EconomyAPI().setBalance(playerName, preco);
				}
				break;
			// The token count is set to (long) preco, so any fraction is dropped.
			case "tokenmanager":
				((TokenManager) Bukkit.getPluginManager().getPlugin("TokenManager")).setTokens(Bukkit.getPlayerExact(playerName), (long) preco);
				break;
			// An unknown key returns without printing anything, so a misspelled key passes
			// silently here.
			default:
				RegisteredServiceProvider<EconomyProvider> rsp = Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)
						.stream()
						.filter(e -> e.getProvider().getName().equalsIgnoreCase(account.toLowerCase()))
						.findFirst()
						.orElse(null);
				if (rsp == null) {
					return;
				}
				
				// This blocks until the provider finishes. A provider failure is thrown by join
				// and then caught and printed.
				rsp.getProvider().set(playerName, preco).join();
				break;
			}		
		} catch (Throwable ex){
			ex.printStackTrace();
			   }
		}

	
	/**
	 * This is the synchronous counterpart of removeAsync. It runs on the caller's thread and
	 * rethrows any Throwable as an IllegalStateException, so the caller can tell the removal failed.
	 */
	public static void remove(String account, String playerName, double preco, Economy economy) {
		// An offline player in any UUID-based or Player-based case throws and surfaces as an
		// IllegalStateException. Some paths do not raise. The playerpoints branch retries through
		// PlayerPointsNewAPI. The atlaseconomiasecundaria branch prints instead of raising. The
		// four null-guarded keys skip when their API is absent. An unknown key in the default
		// branch returns quietly.
		try {
			switch (account.toLowerCase()) {
			
			case "forcecash2":
				UserModel user = CashPlugin.getPlugin(CashPlugin.class).getUserManager().getUser(Bukkit.getPlayerExact(playerName).getUniqueId());
				if (user != null) {
					user.setCash(user.getCash() - preco);
				}
				break;
			case "ypoints":
				yPointsAPI.ypointsapi.removePoints(yPointsAPI.ypointsapi.getPlayer(playerName), preco);
				break;
			case "playerpoints":
				try {
					PlayerPointsAPI api = PlayerPoints.getPlugin(PlayerPoints.class).getAPI();
					// take receives (int) preco, as in removeAsync, so 2.9 takes 2.
					api.take(Bukkit.getPlayerExact(playerName).getUniqueId(), (int) preco);
				} catch (Throwable err) {
					PlayerPointsNewAPI.take(playerName, preco);
				}
				break;
			case "jh_shop":
				Main.getAPI().removePontos(playerName, preco);
				break;
			case "ycash":
				yCashAPI.ycashapi.removePoints(yCashAPI.ycashapi.getPlayer(playerName), preco);
				break;
			case "tgcash":
				me.trow.tgcash.Main.pl.tirarMoney(playerName, preco);
				break;
			case "wheavelgems":
				new API(WheavelGems.getInstance()).removeGems(playerName, preco);
				break;
			case "magecash":
				net.rodrigocarvalho.magecash.factory.User muser = UserDao.get(Bukkit.getPlayerExact(playerName).getUniqueId());
				muser.setCash(muser.getCash() - preco);
				break;
			case "atlaseconomiasecundaria":
				try {
					// A failure here is printed and not rethrown, so this key never produces the
					// IllegalStateException that the other keys can.
					Terminal.getPlugin(Terminal.class).getDataManager().get(playerName).removeMoney(preco, "Cheque");
				} catch (Throwable err) {
					err.printStackTrace();
				}
				break;
			case "legendaryeconomy":
				LegendaryEconomyAPI.removeAmount(playerName, LegendaryEconomyAPI.getDefaultEconomy("ycheques"), preco);
				break;
			case "nextcash":
				Account naccount = NextCashAPI.getInstance().findAccountByOwner(playerName).get();
				naccount.withdrawAmount(preco);
				break;
			case "aspecteconomy/(cash)/":
				aspect.economy.api.EconomyProvider.get().removeCurrencyBalance(playerName, Currency.Type.CASH, preco);
				break;
			case "aspecteconomy/(token)/":
				aspect.economy.api.EconomyProvider.get().removeCurrencyBalance(playerName, Currency.Type.TOKENS, preco);
				break;
			case "yalmas":
				// No null guard on the almas API here; an absent API becomes an
				// IllegalStateException.
				StoreRegistered.getAlmasAPI().retrievePlayer(playerName).remove(preco);
				break;
			case "money":
				// The EconomyResponse from withdrawPlayer is discarded, so a refused withdrawal
				// does not raise.
				economy.withdrawPlayer(playerName, preco);
				break;
			case "yrankup":
				StoreRegistered.getRankupAPI().removeFragmentos(Bukkit.getPlayerExact(playerName), preco);
				break;
			case "atlasminas":
				com.dont.minas.models.database.User tuser = com.dont.minas.Terminal.getPlugin(com.dont.minas.Terminal.class).getDataManager().get(playerName);
				// Read-modify-write on the cached User: 500 blocks with preco 120 sets 380.
				tuser.setBlocks(tuser.getBlocks() - preco);
				break;
			case "atlasminasv2":
				com.dont.minasv2.models.database.User tuserv2 = com.dont.minasv2.Terminal.getPlugin(com.dont.minasv2.Terminal.class).getDataManager().USERS.getCached(playerName);
				tuserv2.setBlocks(tuserv2.getBlocks() - preco);
				break;
			case "stormminas":
				PlayerData.get(Bukkit.getPlayerExact(playerName).getUniqueId()).removeBlocks(preco);
				break;
			case "towerfarms":
				Farms.getInstance().getMemberDao().getMember(Bukkit.getPlayerExact(playerName).getUniqueId()).withdrawFenos(preco);
				break;
			case "spaceshop":
				PCashManager.getInstance().get(playerName).setCash(PCashManager.getInstance().get(playerName).getCash() - preco);
				break;
			case "spaceminas":
				break;
			case "cptokens":
				// This computes current tokens minus preco, rounded up to int. With 10 tokens and
				// preco 2.5 it writes 8.
				CPTokensAPI.setTokens(Bukkit.getPlayerExact(playerName),
						(int) Math.ceil(CPTokensAPI.getTokens(Bukkit.getPlayerExact(playerName)) - preco));
				break;
			case "zyraalmas":
				me.dark.night.zyraalmas.dao.UserDao.getInstance().set(playerName,
							me.dark.night.zyraalmas.dao.UserDao.getInstance().get(playerName) - preco);
				break;
			case "zyrafazendas":
				me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName)
						.setHectar(me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName).getHectar() - preco);
				break;
			case "stormeconomiasecundaria":
				StormEconomiaSecundariaAPI.getApi().withdraw(Bukkit.getPlayerExact(playerName), preco);
				break;
			case "pombadiamonds":
				DiamondsAPI.remove(Bukkit.getPlayerExact(playerName), preco);
				break;
			case "backcash":
				me.caneca.spookycash.Main.getInstance().setCash(playerName,
						me.caneca.spookycash.Main.getInstance().getCash(playerName) - preco);
				break;
			case "atlasrankup":
				com.dont.rankup.models.database.User tuserrank = com.dont.rankup.Terminal.getPlugin(com.dont.rankup.Terminal.class).getDataManager().get(playerName);
				tuserrank.setFragments(tuserrank.getFragments() - preco);
				break;
			case "yminas":
				StoreRegistered.getMinaAPI().retrievePlayer(playerName)
						.setBlocos(StoreRegistered.getMinaAPI().retrievePlayer(playerName).getBlocos() - preco);
				break;
			case "yminaspackets":
				StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName)
						.setBlocks(StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName).getBlocks() - preco);
				break;
			case "yplantacoes":
				// yplantacoes, ymaquinas, yspawnersshop and ytempoonline skip without raising when
				// their API is absent, so for them a missing plugin produces no
				// IllegalStateException.
				if (StoreRegistered.getPlantacaoAPI() != null) {
					StoreRegistered.getPlantacaoAPI().getPlayer(playerName).removeMoedas(preco);
				}
				break;
			case "ypesca":
				// ypesca and ycampo have no such guard here, so an absent API raises.
				StoreRegistered.getPescaAPI().getPlayer(playerName).removeCoin(preco);
				break;
			case "ycampo":
				StoreRegistered.getCampoAPI().getPlayer(playerName).removeCoin(preco);
				break;
			case "hardgold":
				bd.pablo.cash.cash.system.Account goldAccount = bd.pablo.cash.cash.Main.getInstance().getStorageManager().load(playerName);
				// Gold is a long, so the difference is rounded up. With 10 and 2.5 it writes 8.
				goldAccount.setGold((long) Math.ceil(goldAccount.getGold() - preco));
				break;
			case "ymaquinas":
				if (StoreRegistered.getMaquinaAPI() != null) {
					StoreRegistered.getMaquinaAPI().getPlayer(playerName).setLimite(StoreRegistered.getMaquinaAPI().getPlayer(playerName).getLimite() - preco);
				}
				break;
			case "yspawnersshop":
				if (StoreRegistered.getSpawnersShopAPI() != null) {
					StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).setLimite(StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).getLimite() - preco);
				}
				break;
			case "ytempoonline":
				if (StoreRegistered.getTempoAPI() != null) {
					StoreRegistered.getTempoAPI().retrievePlayer(playerName).setTempo(StoreRegistered.getTempoAPI().retrievePlayer(playerName).getTempo() - preco);
				}
				break;
			case "ryucreditos":
				RyuCreditosAPI.removeCredits(playerName, preco);
				break;
			case "steelcash":
				if (new EconomyAPI().hasUser(playerName)) {
					new EconomyAPI().withdrawn(playerName, preco);
				}
				break;
			// (long) preco drops the fraction, so 4.7 removes 4 tokens.
			case "tokenmanager":
				((TokenManager) Bukkit.getPluginManager().getPlugin("TokenManager")).removeTokens(Bukkit.getPlayerExact(playerName), (long) preco);
				break;
			// Blocks the caller on the provider's remove. An unknown key returns without error, so
			// the caller cannot tell it from a completed removal.
			default:
				RegisteredServiceProvider<EconomyProvider> rsp = Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)
						.stream()
						.filter(e -> e.getProvider().getName().equalsIgnoreCase(account.toLowerCase()))
						.findFirst()
						.orElse(null);
				if (rsp == null) {
					return;
				}
				
				// This waits for the provider's removal. Any failure is rethrown.
				rsp.getProvider().remove(playerName, preco).join();
				break;
			}		
		} catch (Throwable ex){
			// The original Throwable, including a CompletionException from join, becomes the cause
			// of the IllegalStateException.
			throw new IllegalStateException(ex);
			   }
		}

	/**
	 * This is the synchronous counterpart of addAsync. It runs on the caller's thread and prints
	 * the stack trace of any Throwable without rethrowing it.
	 */
	public static void add(String account, String playerName, double preco, Economy economy) {
		// Each case mirrors remove with the sign flipped and the same lookups. The cptokens and
		// hardgold sums are truncated toward zero, as in addAsync.
		try {
			switch (account.toLowerCase()) {
			case "forcecash2":
				UserModel user = CashPlugin.getPlugin(CashPlugin.class).getUserManager().getUser(Bukkit.getPlayerExact(playerName).getUniqueId());
				if (user != null) {
					user.setCash(user.getCash() + preco);
				}
				break;
			case "ypoints":
				yPointsAPI.ypointsapi.addPoints(yPointsAPI.ypointsapi.getPlayer(playerName), preco);
				break;
			case "playerpoints":
				try {
					PlayerPointsAPI api = PlayerPoints.getPlugin(PlayerPoints.class).getAPI();
					// give receives (int) preco, so 2.9 adds 2; the fallback gets the full value.
					api.give(Bukkit.getPlayerExact(playerName).getUniqueId(), (int) preco);
				} catch (Throwable err) {
					PlayerPointsNewAPI.add(playerName, preco);
				}
				break;
			case "jh_shop":
				Main.getAPI().addPontos(playerName, preco);
				break;
			case "ycash":
				yCashAPI.ycashapi.addPoints(yCashAPI.ycashapi.getPlayer(playerName), preco);
				break;
			case "tgcash":
				me.trow.tgcash.Main.pl.addMoney(playerName, preco);
				break;
			case "wheavelgems":
				new API(WheavelGems.getInstance()).addGems(playerName, preco);
				break;
			case "magecash":
				// The player is found by exact name. An offline player throws
				// here, and the exception is printed.
				net.rodrigocarvalho.magecash.factory.User muser = UserDao.get(Bukkit.getPlayerExact(playerName).getUniqueId());
				muser.setCash(muser.getCash() + preco);
				break;
			case "atlaseconomiasecundaria":
				try {
					Terminal.getPlugin(Terminal.class).getDataManager().get(playerName).addMoney(preco, "Cheque");
				} catch (Throwable err) {
					err.printStackTrace();
				}
				break;
			case "legendaryeconomy":
				LegendaryEconomyAPI.addAmount(playerName, LegendaryEconomyAPI.getDefaultEconomy("ycheques"), preco);
				break;
			case "nextcash":
				Account naccount = NextCashAPI.getInstance().findAccountByOwner(playerName).get();
				naccount.depositAmount(preco);
				break;
			case "aspecteconomy/(cash)/":
				aspect.economy.api.EconomyProvider.get().addCurrencyBalance(playerName, Currency.Type.CASH, preco);
				break;
			case "aspecteconomy/(token)/":
				aspect.economy.api.EconomyProvider.get().addCurrencyBalance(playerName, Currency.Type.TOKENS, preco);
				break;
			case "yalmas":
				// No API null check here, unlike addAsync; an absent API throws and the trace is
				// printed.
				StoreRegistered.getAlmasAPI().retrievePlayer(playerName).add(preco);
				break;
			case "money":
				// Vault's EconomyResponse is not checked, so a refused deposit prints no trace.
				economy.depositPlayer(playerName, preco);
				break;
			case "yrankup":
				StoreRegistered.getRankupAPI().addFragmentos(Bukkit.getPlayerExact(playerName), preco);
				break;
			case "atlasminas":
				com.dont.minas.models.database.User tuser = com.dont.minas.Terminal.getPlugin(com.dont.minas.Terminal.class).getDataManager().get(playerName);
				tuser.setBlocks(tuser.getBlocks() + preco);
				break;
			case "atlasminasv2":
				com.dont.minasv2.models.database.User tuserv2 = com.dont.minasv2.Terminal.getPlugin(com.dont.minasv2.Terminal.class).getDataManager().USERS.getCached(playerName);
				tuserv2.setBlocks(tuserv2.getBlocks() + preco);
				break;
			case "stormminas":
				PlayerData.get(Bukkit.getPlayerExact(playerName).getUniqueId()).addBlocks(preco);
				break;
			case "towerfarms":
				Farms.getInstance().getMemberDao().getMember(Bukkit.getPlayerExact(playerName).getUniqueId()).depositFenos(preco);
				break;
			case "spaceshop":
				PCashManager.getInstance().get(playerName).setCash(PCashManager.getInstance().get(playerName).getCash() + preco);
				break;
			case "cptokens":
				// Casting the sum to int truncates it: 10 plus 2.5 writes 12.
				CPTokensAPI.setTokens(Bukkit.getPlayerExact(playerName),
						(int) (CPTokensAPI.getTokens(Bukkit.getPlayerExact(playerName)) + preco));
				break;
			case "zyraalmas":
				me.dark.night.zyraalmas.dao.UserDao.getInstance().set(playerName,
							me.dark.night.zyraalmas.dao.UserDao.getInstance().get(playerName) + preco);
				break;
			case "zyrafazendas":
				me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName)
						.setHectar(me.dark.night.zyrafazendas.dao.UserDao.getInstance().get(playerName).getHectar() + preco);
				break;
			case "stormeconomiasecundaria":
				StormEconomiaSecundariaAPI.getApi().deposit(Bukkit.getPlayerExact(playerName), preco);
				break;
			case "pombadiamonds":
				DiamondsAPI.add(Bukkit.getPlayerExact(playerName), preco);
				break;
			case "backcash":
				me.caneca.spookycash.Main.getInstance().setCash(playerName,
						me.caneca.spookycash.Main.getInstance().getCash(playerName) + preco);
				break;
			case "atlasrankup":
				com.dont.rankup.models.database.User tuserrank = com.dont.rankup.Terminal.getPlugin(com.dont.rankup.Terminal.class).getDataManager().get(playerName);
				tuserrank.setFragments(tuserrank.getFragments() + preco);
				break;
			case "yminas":
				StoreRegistered.getMinaAPI().retrievePlayer(playerName)
						.setBlocos(StoreRegistered.getMinaAPI().retrievePlayer(playerName).getBlocos() + preco);
				break;
			case "yminaspackets":
				StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName)
						.setBlocks(StoreRegistered.getMinasPacketsAPI().retrievePlayer(playerName).getBlocks() + preco);
				break;
			case "yplantacoes":
				if (StoreRegistered.getPlantacaoAPI() != null) {
					StoreRegistered.getPlantacaoAPI().getPlayer(playerName).addMoedas(preco);
				}
				break;
			case "ypesca":
				// ypesca and ycampo lack the null guard that yplantacoes and ymaquinas have, so an
				// absent API prints a trace instead of being skipped.
				StoreRegistered.getPescaAPI().getPlayer(playerName).addCoin(preco);
				break;
			case "ycampo":
				StoreRegistered.getCampoAPI().getPlayer(playerName).addCoin(preco);
				break;
			case "hardgold":
				bd.pablo.cash.cash.system.Account goldAccount = bd.pablo.cash.cash.Main.getInstance().getStorageManager().load(playerName);
				// Truncates the sum: 10 gold plus 2.5 writes 12.
				goldAccount.setGold((long) (goldAccount.getGold() + preco));
				break;
			case "ymaquinas":
				if (StoreRegistered.getMaquinaAPI() != null) {
					StoreRegistered.getMaquinaAPI().getPlayer(playerName).setLimite(StoreRegistered.getMaquinaAPI().getPlayer(playerName).getLimite() + preco);
				}
				break;
			case "yspawnersshop":
				if (StoreRegistered.getSpawnersShopAPI() != null) {
					StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).setLimite(StoreRegistered.getSpawnersShopAPI().getPlayer(playerName).getLimite() + preco);
				}
				break;
			case "ytempoonline":
				if (StoreRegistered.getTempoAPI() != null) {
					StoreRegistered.getTempoAPI().retrievePlayer(playerName).setTempo(StoreRegistered.getTempoAPI().retrievePlayer(playerName).getTempo() + preco);
				}
				break;
			case "ryucreditos":
				RyuCreditosAPI.addCredits(playerName, preco);
				break;
			case "steelcash":
				if (new EconomyAPI().hasUser(playerName)) {
					new EconomyAPI().deposit(playerName, preco);
				}
				break;
			// (long) preco drops the fraction, so 4.7 adds 4 tokens.
			case "tokenmanager":
				((TokenManager) Bukkit.getPluginManager().getPlugin("TokenManager")).addTokens(Bukkit.getPlayerExact(playerName), (long) preco);
				break;
			// An unknown key returns silently with no trace, unlike a failing known key, whose
			// exception is printed.
			default:
				RegisteredServiceProvider<EconomyProvider> rsp = Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)
						.stream()
						.filter(e -> e.getProvider().getName().equalsIgnoreCase(account.toLowerCase()))
						.findFirst()
						.orElse(null);
				if (rsp == null) {
					return;
				}

				// This waits for the provider's deposit. Any failure is printed.
				rsp.getProvider().add(playerName, preco).join();
				break;
			}		
		} catch (Throwable ex){
			ex.printStackTrace();
			   }
		}
}
