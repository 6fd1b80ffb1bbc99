/*
 * Checks that SetupItem turns configuration sections and short strings into the ItemStacks they
 * describe, against a StandInServer created as 1.12.2 before each test. Most tests nest YAML text
 * under "item:", pass it to setupMenuItem or the static setup, and compare material, damage,
 * amount, meta, enchantments, flags and the NBT tags read through getTags. One test reads the
 * bundled items.yml through ConfigUtils. Another recreates the server as 1.8.8 to check flag names
 * there.
 */
package com.norterel.util.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norterel.util.ConfigUtils;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.junit.Before;
import org.junit.Test;

import standin.bukkit.StandInServer;

public class SetupItemTest {
    /**
     * Used both as a material value and as the tail of the expected skin URL.
     */
    private static final String HASH = "4cb3acdc11ca747bf710e59f4c8e9b3d949fdd364c6869831ca878f0763d1787";

    private StandInServer server;

    @Before
    public void startServer() {
        // Every test shares the same run directory, so files from earlier runs may still be there.
        server = new StandInServer(new File("target/items-run"), "1.12.2-R0.1-SNAPSHOT", 25565);
    }

    private static ConfigurationSection section(String yaml) {
        // Lines passed in must be indented two spaces to sit under "item". For example, section("
        // id: 35\n") reads id 35.
        return YamlConfiguration.loadConfiguration(new StringReader("item:\n" + yaml)).getConfigurationSection("item");
    }

    @Test
    public void itemsYmlEntryBecomesTheItemItDescribes() {
        JavaPlugin plugin = server.load(new JavaPlugin() { }, "yItems", Collections.emptySet());
        // Removes any leftover copy from target/items-run, so the "shop" section read below comes
        // from what ConfigUtils writes.
        new File(plugin.getDataFolder(), "items.yml").delete();
        ConfigUtils items = new ConfigUtils(plugin, "items.yml");

        ItemStack item = new SetupItem().setupMenuItem(YamlConfiguration.loadConfiguration(items.getFile()).getConfigurationSection("shop"), true);

        assertEquals(Material.EMERALD, item.getType());
        assertEquals(3, item.getAmount());
        assertEquals("§aShop §x§f§f§a§a§0§0Deals", item.getItemMeta().getDisplayName());
        assertEquals(Arrays.asList("§7Spend your coins.", "§x§5§5§f§f§f§fClick to open"), item.getItemMeta().getLore());
        assertEquals(Map.of(Enchantment.DURABILITY, 3), item.getEnchantments());
        // glow hides the enchantments; flags adds HIDE_ATTRIBUTES
        assertEquals(EnumSet.of(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES), item.getItemMeta().getItemFlags());
        // The tags hold CustomModelData and the extra keys "menu" and "slot" from the entry.
        assertEquals(Map.of("CustomModelData", 1001, "menu", "shop", "slot", 13), item.getTags());
    }

    @Test
    public void missingSectionIdOrMaterialGivesThePlaceholder() {
        // A null section, one with neither id nor material, and one with an unknown material all
        // give GRASS.
        for (ConfigurationSection config : new ConfigurationSection[] {null, section("  name: '&aNo id'\n"), section("  material: NOT_A_BLOCK\n")}) {
            ItemStack item = SetupItem.setup(config, true);
            assertEquals(Material.GRASS, item.getType());
        }
        ItemStack placeholder = new SetupItem().setupMenuItem(null, true);
        // The placeholder also gets the name "§7" and one empty lore line.
        assertEquals("§7", placeholder.getItemMeta().getDisplayName());
        assertEquals(Collections.singletonList(""), placeholder.getItemMeta().getLore());
    }

    @Test
    public void materialByIdByNameAndData() {
        // Numeric id 35 with data 14 gives WOOL with durability 14.
        ItemStack byId = new SetupItem().setupMenuItem(section("  id: 35\n  data: 14\n  amount: 2\n"), true);
        assertEquals(Material.WOOL, byId.getType());
        assertEquals(14, byId.getDurability());
        assertEquals(2, byId.getAmount());

        // The ":7" in the material string wins over data: 3, and the LEGACY_ prefix is dropped on
        // this server.
        ItemStack combined = new SetupItem().setupMenuItem(section("  material: 'LEGACY_STAINED_GLASS_PANE:7'\n  data: 3\n"), true);
        assertEquals(Material.STAINED_GLASS_PANE, combined.getType());
        assertEquals(7, combined.getDurability());

        // The string form reads "MATERIAL:data" and adds HIDE_ATTRIBUTES and HIDE_POTION_EFFECTS.
        // A bare number such as "276" is taken as an id.
        ItemStack menu = SetupItem.setupMenuItem("WOOL:5");
        assertEquals(Material.WOOL, menu.getType());
        assertEquals(5, menu.getDurability());
        assertEquals(EnumSet.of(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_POTION_EFFECTS), menu.getItemMeta().getItemFlags());
        assertEquals(Material.DIAMOND_SWORD, SetupItem.setupMenuItem("276").getType());
    }

    @Test
    public void disableMetadataGivesABareStack() {
        // The durability still comes from "WOOL:4", but the amount falls back to 1, and the name
        // and nbt-tag are not applied.
        ItemStack item = new SetupItem().setupMenuItem(section("  id: 'WOOL:4'\n  amount: 5\n  name: Gold\n  disable-metadata: true\n  nbt-tag: ['a=>b']\n"), true);
        assertEquals(Material.WOOL, item.getType());
        assertEquals(4, item.getDurability());
        assertEquals(1, item.getAmount());
        assertNull(item.getItemMeta().getDisplayName());
        assertTrue(item.getTags().isEmpty());
    }

    @Test
    public void hideFlagsNamedListedAndStar() {
        // hide-enchants and hide-unbreakable map to their flags. HIDE_DYE is listed but missing
        // from the expected set, so names the server lacks are skipped.
        ItemStack named = new SetupItem().setupMenuItem(section("  material: STONE\n  hide-enchants: true\n  hide-unbreakable: true\n  flags: [HIDE_DESTROYS, HIDE_DYE]\n"), false);
        assertEquals(EnumSet.of(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_DESTROYS), named.getItemMeta().getItemFlags());

        // '*' expands to every ItemFlag constant.
        ItemStack all = new SetupItem().setupMenuItem(section("  material: STONE\n  lore: [x]\n  flags: ['*']\n"), true);
        assertEquals(EnumSet.allOf(ItemFlag.class), all.getItemMeta().getItemFlags());

        // the oldest servers take the names straight from ItemFlag
        new StandInServer(new File("target/items-run"), "1.8.8-R0.1-SNAPSHOT", 25565);
        // On the 1.8.8 server made just above, '*' still gives every flag, and only HIDE_PLACED_ON
        // of the two names survives.
        assertEquals(EnumSet.allOf(ItemFlag.class), SetupItem.setup(section("  material: STONE\n  flags: ['*']\n"), true).getItemMeta().getItemFlags());
        assertEquals(EnumSet.of(ItemFlag.HIDE_PLACED_ON), SetupItem.setup(section("  material: STONE\n  flags: [HIDE_PLACED_ON, HIDE_DYE]\n"), true).getItemMeta().getItemFlags());
    }

    @Test
    public void potionTakesTheLastValidEffectAndABadOneLeavesItUnchanged() {
        // In each entry, the part before "-" is the type, the first boolean is extended and the
        // second is upgraded. The later SPEED entry wins, so the base is SPEED and upgraded.
        PotionMeta meta = (PotionMeta) new SetupItem().setupMenuItem(section("  material: POTION\n  effects: ['STRENGTH-true:false', 'SPEED-false:true']\n"), true).getItemMeta();
        assertEquals(PotionType.SPEED, meta.getBasePotionData().getType());
        assertTrue(meta.getBasePotionData().isUpgraded());

        PotionMeta bad = (PotionMeta) new SetupItem().setupMenuItem(section("  material: SPLASH_POTION\n  effects: ['SPEED-true:false', 'NIGHT_VISION-false:true']\n"), true).getItemMeta();
        // The expected UNCRAFTABLE base shows that neither listed effect reached this meta.
        assertEquals(PotionType.UNCRAFTABLE, bad.getBasePotionData().getType());
    }

    @Test
    public void leatherColourIsSetOnLeatherOnly() {
        LeatherArmorMeta meta = (LeatherArmorMeta) SetupItem.setup(section("  material: LEATHER_CHESTPLATE\n  color: '255:128:0'\n"), true).getItemMeta();
        // 255:128:0 gives (255 << 16) | (128 << 8) | 0 = 0xFF8000.
        assertEquals(0xFF8000, meta.getColor().asRGB());

        LeatherArmorMeta outOfRange = (LeatherArmorMeta) SetupItem.setup(section("  material: LEATHER_BOOTS\n  color: '256:0:0'\n"), true).getItemMeta();
        // 256 is outside 0–255, so the expected colour is not built from the given numbers.
        assertEquals(0xA06540, outOfRange.getColor().asRGB());
    }

    @Test
    public void skullFromTextureHashUrlOrMarker() {
        // A bare hash as the material gives SKULL_ITEM with durability 3, while name, lore, amount
        // and enchants still apply.
        ItemStack skull = new SetupItem().setupMenuItem(section("  material: " + HASH + "\n  name: Head\n  lore: [a]\n  amount: 2\n  enchants: ['LURE:1']\n"), true);
        assertEquals(Material.SKULL_ITEM, skull.getType());
        assertEquals(3, skull.getDurability());
        assertEquals(2, skull.getAmount());
        assertEquals("Head", skull.getItemMeta().getDisplayName());
        assertEquals(Collections.singletonList("a"), skull.getItemMeta().getLore());
        assertEquals(Map.of(Enchantment.LURE, 1), skull.getEnchantments());
        assertEquals("http://textures.minecraft.net/texture/" + HASH, skinUrl(skull));

        // custom-skull with a url, and the string form given the hash, must give the same texture
        // URL as the material form.
        ItemStack byUrl = new SetupItem().setupMenuItem(section("  material: STONE\n  custom-skull: true\n  url: 'http://textures.minecraft.net/texture/" + HASH + "'\n"), true);
        assertEquals(skinUrl(skull), skinUrl(byUrl));
        assertEquals(skinUrl(skull), skinUrl(SetupItem.setupMenuItem(HASH)));
    }

    @SuppressWarnings("unchecked")
    private static String skinUrl(ItemStack skull) {
        // Walks SkullOwner, then Properties, then the first textures entry. Its Value is Base64
        // JSON, and the regex keeps only the url field.
        Map<String, Object> owner = (Map<String, Object>) skull.getTags().get("SkullOwner");
        List<Map<String, String>> textures = (List<Map<String, String>>) ((Map<String, Object>) owner.get("Properties")).get("textures");
        String json = new String(Base64.getDecoder().decode(textures.get(0).get("Value")), StandardCharsets.UTF_8);
        return json.replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");
    }
}
