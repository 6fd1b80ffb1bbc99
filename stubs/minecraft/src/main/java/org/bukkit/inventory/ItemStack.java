// Stand-in for the Bukkit API's ItemStack (1.12 era): type, amount, durability, and the meta that holds the rest.
package org.bukkit.inventory;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private short durability;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
        this.durability = durability;
        this.meta = StandInItemMeta.of(type);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    /** A copy of this item's meta; null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.copy();
    }

    /** Replaces this item's meta, its enchantments and tags included, with a copy of the given one. */
    public void setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? StandInItemMeta.of(type) : ((StandInItemMeta) meta).copy();
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        meta.addEnchant(enchantment, level, true);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /** Stand-in only: the item's NBT compound, which a real server reaches through its internals. */
    public Map<String, Object> getTags() {
        return meta.getTags();
    }
}
