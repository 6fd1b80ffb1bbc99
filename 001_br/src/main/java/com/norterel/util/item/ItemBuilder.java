/*
 * Wraps one ItemStack and the ItemMeta taken from it when built. Name, lore, glow and flags change
 * only that meta, while durability and amount change the stack at once. toItemStack writes the
 * meta back and only after that sets CustomModelData in the item's tags.
 */
package com.norterel.util.item;

import com.norterel.util.item.custom.NBTTag;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds an item step by step; the meta is written to the item by toItemStack.
 */
public class ItemBuilder {
    private final ItemStack item;
    /**
     * Changes here reach the item only when toItemStack calls setItemMeta.
     */
    private final ItemMeta meta;
    /**
     * 0 means no model number.
     */
    private int customData;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        this.meta = item.getItemMeta();
    }

    public ItemBuilder setName(String name) {
        meta.setDisplayName(name);
        return this;
    }

    public ItemBuilder setLore(List<String> lore) {
        meta.setLore(lore);
        return this;
    }

    public ItemBuilder setDurability(int durability) {
        // The cast keeps the low 16 bits; CustomSkull passes 3 here for a player head.
        item.setDurability((short) durability);
        return this;
    }

    /** A glowing item carries a hidden enchantment. */
    public ItemBuilder setGlow(boolean glow) {
        // Passing false removes nothing that an earlier call added.
        if (glow) {
            // true lets the level skip the enchantment's limit; HIDE_ENCHANTS keeps it off the
            // tooltip, so only the glow shows.
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        return this;
    }

    public ItemBuilder setAmount(int amount) {
        item.setAmount(amount);
        return this;
    }

    /** The resource pack's model number; 0 leaves the item without one. */
    public ItemBuilder setCustomData(int customData) {
        this.customData = customData;
        return this;
    }

    public ItemBuilder addItemFlag(ItemFlag flag) {
        meta.addItemFlags(flag);
        return this;
    }

    /**
     * May be called again: each call writes the same meta and answers the same ItemStack object.
     */
    public ItemStack toItemStack() {
        item.setItemMeta(meta);
        // Because 0 stands for none, a model number of 0 can't be set.
        if (customData != 0) {
            NBTTag.setNBTInteger(item, "CustomModelData", customData);
        }
        return item;
    }
}
