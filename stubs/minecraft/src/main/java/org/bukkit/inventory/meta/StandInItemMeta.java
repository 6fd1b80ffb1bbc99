// Stand-in for the server's item meta (CraftBukkit's): the meta of each material kind, with the item's other NBT tags.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionType;

public class StandInItemMeta implements ItemMeta, Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<String, Object> tags = new LinkedHashMap<>();

    /** The meta a new item of this material gets; null for air. */
    public static StandInItemMeta of(Material material) {
        String name = material.name();
        if (material == Material.AIR) {
            return null;
        }
        if (name.startsWith("LEATHER_")) {
            return new Leather();
        }
        // This stub gives the plain meta to every material that is not leather or a potion kind,
        // unlike CraftBukkit, which has its own metas for skulls, books, banners and others.
        return name.endsWith("POTION") || material == Material.TIPPED_ARROW ? new Potion() : new StandInItemMeta();
    }

    /** A copy, as the server hands out and takes in metas. */
    public StandInItemMeta copy() {
        try {
            StandInItemMeta copy = (StandInItemMeta) clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.tags = new LinkedHashMap<>(tags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item's NBT tags that no meta member covers, keyed by tag name. */
    public Map<String, Object> getTags() {
        return tags;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public void addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (enchantment == null) {
            throw new IllegalArgumentException("Enchantment cannot be null");
        }
        // This stub stores the level even when ignoreLevelRestriction is false, unlike
        // CraftBukkit, which then skips levels outside the enchantment's start and maximum level.
        enchants.put(enchantment, level);
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        for (ItemFlag flag : flags) {
            this.flags.add(flag);
        }
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    static final class Leather extends StandInItemMeta implements LeatherArmorMeta {
        // the undyed leather colour
        private Color color = Color.fromRGB(160, 101, 64);

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public void setColor(Color color) {
            this.color = color == null ? Color.fromRGB(160, 101, 64) : color;
        }
    }

    static final class Potion extends StandInItemMeta implements PotionMeta {
        private PotionData base = new PotionData(PotionType.UNCRAFTABLE, false, false);

        @Override
        public PotionData getBasePotionData() {
            return base;
        }

        @Override
        public void setBasePotionData(PotionData data) {
            if (data == null) {
                throw new IllegalArgumentException("Potion data cannot be null");
            }
            this.base = data;
        }
    }
}
