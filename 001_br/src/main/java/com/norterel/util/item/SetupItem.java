/*
 * Turns a Bukkit ConfigurationSection, or a bare material string, into an ItemStack for menus. The
 * two config entry points read most settings under a lowercase key with a capitalized fallback.
 * They then choose between a custom skull and a plain material, and build the base stack through
 * CustomSkull or ItemBuilder. On the material path, item flags are written back through the meta
 * first; enchantments, typed NBT values, leather colour and potion data are then added in that
 * order. Most malformed entries are swallowed one at a time, leaving the rest of the item intact.
 */
package com.norterel.util.item;

import com.norterel.util.HexColor;
import com.norterel.util.Verify;
import com.norterel.util.item.custom.NBTTag;
import com.norterel.util.item.impl.ItemFlagUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionType;

/**
 * Holds no fields, so the instance method and the static methods behave the same whichever way
 * they are reached; the instance setupMenuItem and the static setup carry the same steps line for
 * line.
 */
public class SetupItem {

    /**
     * Builds an item from a config section; includeLore decides whether lore lines are read at all
     * and is also forwarded to the skull builder. A null section, or one with none of id, ID,
     * material or Material, yields the same placeholder: whatever Verify.find("GRASS", "BARRIER")
     * returns, named "§7" with a single empty lore line.
     */
    public ItemStack setupMenuItem(ConfigurationSection config, boolean includeLore) {
        if (config == null) {
            return new ItemBuilder(Verify.find("GRASS", "BARRIER")).setName("§7").setLore(Collections.singletonList("")).toItemStack();
        }

        Material material = null;
        // "id32" marks a section without any material key
        String itemKey = config.get("id") != null ? "id" : config.get("ID") != null ? "ID" : config.get("material") != null ? "material" : config.get("Material") != null ? "Material" : "id32";

        if (itemKey.equals("id32")) {
            return new ItemBuilder(Verify.find("GRASS", "BARRIER")).setName("§7").setLore(Collections.singletonList("")).toItemStack();
        }

        // The lookup order is fixed: id beats ID, which beats material, which beats Material. A
        // section holding both id and material therefore takes its value from id, and the empty
        // default here is not reached because the chosen key is known to be present.
        String materialName = config.get(itemKey) != null ? config.getString(itemKey) : "";
        // Damage defaults to 0 and amount to 1; a MATERIAL:data suffix parsed below overrides the
        // data key, so data: 2 with id STONE:5 ends with damage 5.
        int damage = config.get("data") != null ? config.getInt("data") : config.get("Data") != null ? config.getInt("Data") : 0;
        int amount = config.get("amount") != null ? config.getInt("amount") : config.get("Amount") != null ? config.getInt("Amount") : 1;
        String skullUrl = config.get("url") != null ? config.getString("url") : config.get("URL") != null ? config.getString("URL") : "";
        // getBoolean gives false for an absent key, so glow and custom-skull stay false unless
        // either spelling is set true.
        boolean glow = config.get("glow") != null ? config.getBoolean("glow") : config.getBoolean("Glow");
        boolean customSkull = config.get("custom-skull") != null ? config.getBoolean("custom-skull") : config.getBoolean("CustomSkull");
        // The six hide-* switches and disable-metadata have no capitalized fallback; only the
        // lowercase keys are read.
        boolean hideAttrs = config.getBoolean("hide-attributes");
        boolean hideEffects = config.getBoolean("hide-potion-effects");
        boolean hideUnbreakable = config.getBoolean("hide-unbreakable");
        boolean hideDestroys = config.getBoolean("hide-destroys");
        boolean hidePlacedOn = config.getBoolean("hide-placed-on");
        boolean hideEnchants = config.getBoolean("hide-enchants");
        boolean disableMeta = config.getBoolean("disable-metadata");
        // Only the first entry of flags is compared with "*" in the flag block further down.
        List<String> flags = config.get("flags") == null ? new ArrayList<>() : config.getStringList("flags");
        // Defaults to 0 when absent; the value goes unchanged to both ItemBuilder.setCustomData
        // and CustomSkull.getSkull.
        int customModelData = config.get("custom-model-data") != null ? config.getInt("custom-model-data") : 0;
        // Colour text has the form R:G:B and is parsed only inside setColor; an empty string means
        // no colouring is attempted.
        String color = config.getString("color") != null ? config.getString("color") : "";
        // Each NBT entry has the form key=>value; the suffix of the config key decides whether the
        // value is stored as a string, int, short or byte.
        List<String> nbtTags = config.get("nbt-tag") != null ? config.getStringList("nbt-tag") : new ArrayList<>();
        List<String> nbtTagsInt = config.get("nbt-tag-int") != null ? config.getStringList("nbt-tag-int") : new ArrayList<>();
        List<String> nbtTagsShort = config.get("nbt-tag-short") != null ? config.getStringList("nbt-tag-short") : new ArrayList<>();
        List<String> nbtTagsByte = config.get("nbt-tag-byte") != null ? config.getStringList("nbt-tag-byte") : new ArrayList<>();
        // Effect entries read TYPE-extended:upgraded and are used only by setEffects, which acts
        // only on types whose name contains POTION.
        List<String> effects = config.get("effects") != null ? config.getStringList("effects") : new ArrayList<>();

        // long values, item markers or JSON are treated as skull textures; otherwise "MATERIAL:data"
        if (materialName.length() >= 60 || materialName.contains("[YSTORE_ITEM]") || materialName.contains("{") && materialName.contains("}")) {
            // This overrides a false custom-skull key, and the url/URL value read earlier is
            // replaced by the material text itself.
            customSkull = true;
            skullUrl = materialName;
        } else if (materialName.contains(":")) {
            String combined = materialName;
            // Example: "WOOL:14" leaves materialName "WOOL" and damage 14. The limit of 2 turns
            // "A:1:2" into "A" and "1:2", and "1:2" then fails to parse.
            materialName = combined.split(":", 2)[0];
            try {
                damage = Integer.parseInt(combined.split(":", 2)[1]);
            } catch (NumberFormatException ignored) {
                // On a non-numeric suffix the full text is restored, so "WOOL:red" reaches the
                // Material lookup whole and drops to the fallbacks.
                materialName = combined;
            }
        }

        // A skull never resolves a Material; material stays null and is read only on the non-skull
        // branches.
        if (!customSkull) {
            try {
                // Numeric names use the integer Material lookup; others have every "LEGACY_"
                // removed first, so "LEGACY_WOOL" is looked up as "WOOL".
                material = Verify.isNumeric(materialName) ? Material.getMaterial(Integer.parseInt(materialName)) : Material.valueOf(materialName.replace("LEGACY_", ""));
            } catch (Throwable error) {
                try {
                    // The second attempt keeps any LEGACY_ prefix and maps the exact string "0" to
                    // AIR.
                    material = materialName.equals("0") ? Material.AIR : Material.valueOf(materialName);
                } catch (Throwable ignored) {
                    try {
                        // Last resorts: the same Verify.find pair used for the placeholder item,
                        // then the BARRIER/STONE pair if that call itself throws.
                        material = Verify.find("GRASS", "BARRIER");
                    } catch (Throwable ignored2) {
                        material = Verify.find("BARRIER", "STONE");
                    }
                }
            }
        }

        // '&' is turned into '§' before HexColor.hex runs, so "&aShop" enters hex as "§aShop"; an
        // absent name gives an empty string, not null.
        String displayName = config.get("name") != null ? HexColor.hex(config.getString("name").replace('&', '§')) : config.get("Name") != null ? HexColor.hex(config.getString("Name").replace('&', '§')) : "";
        List<String> lore = new ArrayList<>();

        // lore and Lore are both read and concatenated in that order; with includeLore false the
        // list stays empty, which selects the no-lore builder branch.
        if (config.get("lore") != null && includeLore) {
            config.getStringList("lore").forEach((entry) -> {
                lore.add(HexColor.hex(entry.replace('&', '§')));
            });
        }

        if (config.get("Lore") != null && includeLore) {
            config.getStringList("Lore").forEach((entry) -> {
                lore.add(HexColor.hex(entry.replace('&', '§')));
            });
        }

        ItemStack result;
        if (customSkull) {
            // The skull path passes name, lore and model data to CustomSkull, and ignores damage,
            // glow, the hide-* switches, the flags list and disable-metadata.
            result = (new CustomSkull()).getSkull(skullUrl, displayName, lore, includeLore, customModelData);
            // Only one enchant list is used: enchants if present, otherwise Enchants. Lore behaves
            // differently, since both of its spellings are combined.
            List<String> enchants = config.get("enchants") != null ? config.getStringList("enchants") : config.get("Enchants") != null ? config.getStringList("Enchants") : new ArrayList<>();
            enchants.forEach((entry) -> {
                try {
                    // Entries read NAME:level, so "DURABILITY:3" adds level 3 through
                    // addUnsafeEnchantment, which does not enforce vanilla level caps. An entry
                    // without a colon, with a bad number, or whose lookup fails is skipped on its
                    // own.
                    result.addUnsafeEnchantment(Enchantment.getByName(entry.split(":", 2)[0]), Integer.parseInt(entry.split(":", 2)[1]));
                } catch (Throwable ignored) {
                }
            });
            nbtTags.forEach((entry) -> {
                try {
                    // Splits at the first "=>" only, so "lore=>a=>b" stores key "lore" with value
                    // "a=>b"; an entry without "=>" throws on index 1 and is skipped.
                    com.norterel.util.item.custom.NBTTag.setNBTString(result, entry.split("=>", 2)[0], entry.split("=>", 2)[1]);
                } catch (Throwable ignored) {
                }
            });
            nbtTagsInt.forEach((entry) -> {
                try {
                    // Integer.parseInt rejects values outside the int range, so such an entry is
                    // dropped without touching the item.
                    com.norterel.util.item.custom.NBTTag.setNBTInteger(result, entry.split("=>", 2)[0], Integer.parseInt(entry.split("=>", 2)[1]));
                } catch (Throwable ignored) {
                }
            });
            nbtTagsShort.forEach((entry) -> {
                try {
                    // Short values must lie between -32768 and 32767; "count=>40000" throws
                    // NumberFormatException and is skipped.
                    com.norterel.util.item.custom.NBTTag.setNBTShort(result, entry.split("=>", 2)[0], Short.parseShort(entry.split("=>", 2)[1]));
                } catch (Throwable ignored) {
                }
            });
            nbtTagsByte.forEach((entry) -> {
                try {
                    // Byte values must lie between -128 and 127; "flag=>200" is rejected while
                    // "flag=>-1" is stored.
                    com.norterel.util.item.custom.NBTTag.setNBTByte(result, entry.split("=>", 2)[0], Byte.parseByte(entry.split("=>", 2)[1]));
                } catch (Throwable ignored) {
                }
            });

            // Amount is applied after the skull is built and tagged, because getSkull takes no
            // amount argument.
            result.setAmount(amount);
            if (!color.isEmpty()) {
                setColor(color, result);
            }
            if (!effects.isEmpty()) {
                setEffects(effects, result);
            }
            return result;
        } else {
            // The two non-skull branches differ only in the setLore call; an empty lore list never
            // reaches ItemBuilder.setLore.
            if (lore.size() == 0) {
                // Durability comes from data or the colon suffix; name, glow, amount and model
                // data follow on the same builder.
                ItemBuilder builder = (new ItemBuilder(material)).setDurability(damage).setName(displayName).setGlow(glow).setAmount(amount).setCustomData(customModelData);

                try {
                    // Each hide flag sits in its own try, so a failure adding one leaves the
                    // others in place. This includes a linkage error raised if the constant is
                    // missing at runtime.
                    if (hideAttrs) {
                        builder.addItemFlag(ItemFlag.HIDE_ATTRIBUTES);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideEffects) {
                        builder.addItemFlag(ItemFlag.HIDE_POTION_EFFECTS);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideUnbreakable) {
                        builder.addItemFlag(ItemFlag.HIDE_UNBREAKABLE);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideDestroys) {
                        builder.addItemFlag(ItemFlag.HIDE_DESTROYS);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hidePlacedOn) {
                        builder.addItemFlag(ItemFlag.HIDE_PLACED_ON);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideEnchants) {
                        builder.addItemFlag(ItemFlag.HIDE_ENCHANTS);
                    }
                } catch (Throwable ignored) {
                }

                result = builder.toItemStack();
                // Bukkit's getItemMeta returns a copy, so the flags added below reach the item
                // only through the setItemMeta call after this block.
                ItemMeta meta = result.getItemMeta();
                // Example: flags [HIDE_ENCHANTS, "*"] takes this loop, because only index 0 is
                // compared with "*", while ["*"] takes the else-if. An empty list also enters
                // here, and its loop adds nothing.
                if (flags.isEmpty() || !flags.get(0).equals("*")) {
                    for (String flag : flags) {
                        // When NBTTag.isOldest() is false, each name goes to FlagAPI.setupFlags.
                        // When it is true, the name must equal an ItemFlag constant, and unknown
                        // names are dropped.
                        if (!NBTTag.isOldest()) {
                            FlagAPI.setupFlags(meta, flag);
                        } else {
                            try {
                                meta.addItemFlags(ItemFlag.valueOf(flag));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } else if (!NBTTag.isOldest()) {
                    FlagAPI.setupFlags(meta, "*");
                } else {
                    // For "*" on this path, each name from ItemFlagUtil.getAll() is added only if
                    // ItemFlag.values() contains it, so names the running ItemFlag enum lacks are
                    // passed over.
                    for (String selectFlag : ItemFlagUtil.getAll()) {
                        if (Arrays.stream(ItemFlag.values()).map(Enum::name).collect(Collectors.toList()).contains(selectFlag)) {
                            try {
                                meta.addItemFlags(ItemFlag.valueOf(selectFlag));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }

                // The flagged copy is written back before any enchantment is added.
                // addUnsafeEnchantment changes the stack's own meta, so a later setItemMeta with
                // this older copy would replace those enchantments.
                result.setItemMeta(meta);
                List<String> enchants = config.get("enchants") != null ? config.getStringList("enchants") : config.get("Enchants") != null ? config.getStringList("Enchants") : new ArrayList<>();
                enchants.forEach((entry) -> {
                    try {
                        result.addUnsafeEnchantment(Enchantment.getByName(entry.split(":", 2)[0]), Integer.parseInt(entry.split(":", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTags.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTString(result, entry.split("=>", 2)[0], entry.split("=>", 2)[1]);
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsInt.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTInteger(result, entry.split("=>", 2)[0], Integer.parseInt(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsShort.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTShort(result, entry.split("=>", 2)[0], Short.parseShort(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsByte.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTByte(result, entry.split("=>", 2)[0], Byte.parseByte(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });

                if (!color.isEmpty()) {
                    setColor(color, result);
                }

                if (!effects.isEmpty()) {
                    setEffects(effects, result);
                }

                // With disable-metadata set, a fresh stack of the same type and durability is
                // returned with amount 1. Name, lore, flags, enchantments, NBT, colour and potion
                // data applied above are all left behind.
                return disableMeta ? new ItemStack(result.getType(), 1, result.getDurability()) : result;
            } else {
                // Same as the no-lore branch plus setLore; every step after toItemStack matches it
                // in the same order.
                ItemBuilder builder = (new ItemBuilder(material)).setDurability(damage).setName(displayName).setLore(lore).setGlow(glow).setAmount(amount).setCustomData(customModelData);
                try {
                    if (hideAttrs) {
                        builder.addItemFlag(ItemFlag.HIDE_ATTRIBUTES);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideEffects) {
                        builder.addItemFlag(ItemFlag.HIDE_POTION_EFFECTS);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideUnbreakable) {
                        builder.addItemFlag(ItemFlag.HIDE_UNBREAKABLE);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideDestroys) {
                        builder.addItemFlag(ItemFlag.HIDE_DESTROYS);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hidePlacedOn) {
                        builder.addItemFlag(ItemFlag.HIDE_PLACED_ON);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideEnchants) {
                        builder.addItemFlag(ItemFlag.HIDE_ENCHANTS);
                    }
                } catch (Throwable ignored) {
                }

                result = builder.toItemStack();
                ItemMeta meta = result.getItemMeta();
                if (flags.isEmpty() || !flags.get(0).equals("*")) {
                    for (String flag : flags) {
                        if (!NBTTag.isOldest()) {
                            FlagAPI.setupFlags(meta, flag);
                        } else {
                            try {
                                meta.addItemFlags(ItemFlag.valueOf(flag));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } else if (!NBTTag.isOldest()) {
                    FlagAPI.setupFlags(meta, "*");
                } else {
                    for (String selectFlag : ItemFlagUtil.getAll()) {
                        if (Arrays.stream(ItemFlag.values()).map(Enum::name).collect(Collectors.toList()).contains(selectFlag)) {
                            try {
                                meta.addItemFlags(ItemFlag.valueOf(selectFlag));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }

                result.setItemMeta(meta);
                List<String> enchants = config.get("enchants") != null ? config.getStringList("enchants") : config.get("Enchants") != null ? config.getStringList("Enchants") : new ArrayList<>();
                enchants.forEach((entry) -> {
                    try {
                        result.addUnsafeEnchantment(Enchantment.getByName(entry.split(":", 2)[0]), Integer.parseInt(entry.split(":", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTags.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTString(result, entry.split("=>", 2)[0], entry.split("=>", 2)[1]);
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsInt.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTInteger(result, entry.split("=>", 2)[0], Integer.parseInt(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsShort.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTShort(result, entry.split("=>", 2)[0], Short.parseShort(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsByte.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTByte(result, entry.split("=>", 2)[0], Byte.parseByte(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });

                if (!color.isEmpty()) {
                    setColor(color, result);
                }

                if (!effects.isEmpty()) {
                    setEffects(effects, result);
                }

                // Returning the fresh stack also forces amount to 1, whatever amount or Amount
                // said.
                return disableMeta ? new ItemStack(result.getType(), 1, result.getDurability()) : result;
            }
        }
    }

    /**
     * Static counterpart of setupMenuItem(ConfigurationSection, boolean) with the same body, so
     * any change to parsing, flag handling or the order of steps must be made in both to keep
     * their results equal.
     */
    public static ItemStack setup(ConfigurationSection config, boolean includeLore) {
        if (config == null) {
            return new ItemBuilder(Verify.find("GRASS", "BARRIER")).setName("§7").setLore(Collections.singletonList("")).toItemStack();
        }

        Material material = null;
        // "id32" marks a section without any material key
        String itemKey = config.get("id") != null ? "id" : config.get("ID") != null ? "ID" : config.get("material") != null ? "material" : config.get("Material") != null ? "Material" : "id32";

        // A section with only a name and lore but no material key still gets the placeholder, and
        // that name and lore are not used.
        if (itemKey.equals("id32")) {
            return new ItemBuilder(Verify.find("GRASS", "BARRIER")).setName("§7").setLore(Collections.singletonList("")).toItemStack();
        }

        String materialName = config.get(itemKey) != null ? config.getString(itemKey) : "";
        // getInt gives 0 for a non-numeric value, the same as the default for a missing key.
        int damage = config.get("data") != null ? config.getInt("data") : config.get("Data") != null ? config.getInt("Data") : 0;
        int amount = config.get("amount") != null ? config.getInt("amount") : config.get("Amount") != null ? config.getInt("Amount") : 1;
        String skullUrl = config.get("url") != null ? config.getString("url") : config.get("URL") != null ? config.getString("URL") : "";
        boolean glow = config.get("glow") != null ? config.getBoolean("glow") : config.getBoolean("Glow");
        boolean customSkull = config.get("custom-skull") != null ? config.getBoolean("custom-skull") : config.getBoolean("CustomSkull");
        boolean hideAttrs = config.getBoolean("hide-attributes");
        boolean hideEffects = config.getBoolean("hide-potion-effects");
        boolean hideUnbreakable = config.getBoolean("hide-unbreakable");
        boolean hideDestroys = config.getBoolean("hide-destroys");
        boolean hidePlacedOn = config.getBoolean("hide-placed-on");
        boolean hideEnchants = config.getBoolean("hide-enchants");
        boolean disableMeta = config.getBoolean("disable-metadata");
        List<String> flags = config.get("flags") == null ? new ArrayList<>() : config.getStringList("flags");
        int customModelData = config.get("custom-model-data") != null ? config.getInt("custom-model-data") : 0;
        String color = config.getString("color") != null ? config.getString("color") : "";
        List<String> nbtTags = config.get("nbt-tag") != null ? config.getStringList("nbt-tag") : new ArrayList<>();
        List<String> nbtTagsInt = config.get("nbt-tag-int") != null ? config.getStringList("nbt-tag-int") : new ArrayList<>();
        List<String> nbtTagsShort = config.get("nbt-tag-short") != null ? config.getStringList("nbt-tag-short") : new ArrayList<>();
        List<String> nbtTagsByte = config.get("nbt-tag-byte") != null ? config.getStringList("nbt-tag-byte") : new ArrayList<>();
        List<String> effects = config.get("effects") != null ? config.getStringList("effects") : new ArrayList<>();

        // long values, item markers or JSON are treated as skull textures; otherwise "MATERIAL:data"
        if (materialName.length() >= 60 || materialName.contains("[YSTORE_ITEM]") || materialName.contains("{") && materialName.contains("}")) {
            customSkull = true;
            skullUrl = materialName;
        } else if (materialName.contains(":")) {
            String combined = materialName;
            materialName = combined.split(":", 2)[0];
            try {
                // Example: "STAINED_GLASS_PANE:7" leaves materialName "STAINED_GLASS_PANE" and
                // damage 7, overriding any data key.
                damage = Integer.parseInt(combined.split(":", 2)[1]);
            } catch (NumberFormatException ignored) {
                materialName = combined;
            }
        }

        if (!customSkull) {
            try {
                // Example: "35" goes to Material.getMaterial(35); "LEGACY_STONE" is tried as
                // "STONE" first, and as "LEGACY_STONE" only in the fallback.
                material = Verify.isNumeric(materialName) ? Material.getMaterial(Integer.parseInt(materialName)) : Material.valueOf(materialName.replace("LEGACY_", ""));
            } catch (Throwable error) {
                try {
                    material = materialName.equals("0") ? Material.AIR : Material.valueOf(materialName);
                } catch (Throwable ignored) {
                    try {
                        material = Verify.find("GRASS", "BARRIER");
                    } catch (Throwable ignored2) {
                        material = Verify.find("BARRIER", "STONE");
                    }
                }
            }
        }

        // A name holding only colour codes, such as "&7", becomes "§7" before hex conversion.
        String displayName = config.get("name") != null ? HexColor.hex(config.getString("name").replace('&', '§')) : config.get("Name") != null ? HexColor.hex(config.getString("Name").replace('&', '§')) : "";
        List<String> lore = new ArrayList<>();

        // With includeLore true, lore [a] and Lore [b] give the list [a, b].
        if (config.get("lore") != null && includeLore) {
            config.getStringList("lore").forEach((entry) -> {
                lore.add(HexColor.hex(entry.replace('&', '§')));
            });
        }

        if (config.get("Lore") != null && includeLore) {
            config.getStringList("Lore").forEach((entry) -> {
                lore.add(HexColor.hex(entry.replace('&', '§')));
            });
        }

        ItemStack result;
        if (customSkull) {
            // getSkull receives includeLore as well as the list, which is already empty when
            // includeLore is false.
            result = (new CustomSkull()).getSkull(skullUrl, displayName, lore, includeLore, customModelData);
            List<String> enchants = config.get("enchants") != null ? config.getStringList("enchants") : config.get("Enchants") != null ? config.getStringList("Enchants") : new ArrayList<>();
            enchants.forEach((entry) -> {
                try {
                    result.addUnsafeEnchantment(Enchantment.getByName(entry.split(":", 2)[0]), Integer.parseInt(entry.split(":", 2)[1]));
                } catch (Throwable ignored) {
                }
            });
            nbtTags.forEach((entry) -> {
                try {
                    com.norterel.util.item.custom.NBTTag.setNBTString(result, entry.split("=>", 2)[0], entry.split("=>", 2)[1]);
                } catch (Throwable ignored) {
                }
            });
            nbtTagsInt.forEach((entry) -> {
                try {
                    com.norterel.util.item.custom.NBTTag.setNBTInteger(result, entry.split("=>", 2)[0], Integer.parseInt(entry.split("=>", 2)[1]));
                } catch (Throwable ignored) {
                }
            });
            nbtTagsShort.forEach((entry) -> {
                try {
                    com.norterel.util.item.custom.NBTTag.setNBTShort(result, entry.split("=>", 2)[0], Short.parseShort(entry.split("=>", 2)[1]));
                } catch (Throwable ignored) {
                }
            });
            nbtTagsByte.forEach((entry) -> {
                try {
                    com.norterel.util.item.custom.NBTTag.setNBTByte(result, entry.split("=>", 2)[0], Byte.parseByte(entry.split("=>", 2)[1]));
                } catch (Throwable ignored) {
                }
            });

            result.setAmount(amount);
            if (!color.isEmpty()) {
                setColor(color, result);
            }
            if (!effects.isEmpty()) {
                setEffects(effects, result);
            }
            return result;
        } else {
            // includeLore false always lands here, even when the section defines lore, because the
            // list was never filled.
            if (lore.size() == 0) {
                ItemBuilder builder = (new ItemBuilder(material)).setDurability(damage).setName(displayName).setGlow(glow).setAmount(amount).setCustomData(customModelData);

                // The hide-* switches add flags on the builder before toItemStack; the flags list
                // is applied later, directly to the meta, so both sources add up.
                try {
                    if (hideAttrs) {
                        builder.addItemFlag(ItemFlag.HIDE_ATTRIBUTES);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideEffects) {
                        builder.addItemFlag(ItemFlag.HIDE_POTION_EFFECTS);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideUnbreakable) {
                        builder.addItemFlag(ItemFlag.HIDE_UNBREAKABLE);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideDestroys) {
                        builder.addItemFlag(ItemFlag.HIDE_DESTROYS);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hidePlacedOn) {
                        builder.addItemFlag(ItemFlag.HIDE_PLACED_ON);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideEnchants) {
                        builder.addItemFlag(ItemFlag.HIDE_ENCHANTS);
                    }
                } catch (Throwable ignored) {
                }

                result = builder.toItemStack();
                ItemMeta meta = result.getItemMeta();
                // Example on the FlagAPI path: flags ["*"] makes one setupFlags(meta, "*") call,
                // while ["HIDE_ENCHANTS", "HIDE_DYE"] makes two calls, one per name.
                if (flags.isEmpty() || !flags.get(0).equals("*")) {
                    for (String flag : flags) {
                        if (!NBTTag.isOldest()) {
                            FlagAPI.setupFlags(meta, flag);
                        } else {
                            try {
                                meta.addItemFlags(ItemFlag.valueOf(flag));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } else if (!NBTTag.isOldest()) {
                    FlagAPI.setupFlags(meta, "*");
                } else {
                    for (String selectFlag : ItemFlagUtil.getAll()) {
                        if (Arrays.stream(ItemFlag.values()).map(Enum::name).collect(Collectors.toList()).contains(selectFlag)) {
                            try {
                                meta.addItemFlags(ItemFlag.valueOf(selectFlag));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }

                result.setItemMeta(meta);
                List<String> enchants = config.get("enchants") != null ? config.getStringList("enchants") : config.get("Enchants") != null ? config.getStringList("Enchants") : new ArrayList<>();
                enchants.forEach((entry) -> {
                    try {
                        result.addUnsafeEnchantment(Enchantment.getByName(entry.split(":", 2)[0]), Integer.parseInt(entry.split(":", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTags.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTString(result, entry.split("=>", 2)[0], entry.split("=>", 2)[1]);
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsInt.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTInteger(result, entry.split("=>", 2)[0], Integer.parseInt(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsShort.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTShort(result, entry.split("=>", 2)[0], Short.parseShort(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsByte.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTByte(result, entry.split("=>", 2)[0], Byte.parseByte(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });

                if (!color.isEmpty()) {
                    setColor(color, result);
                }

                if (!effects.isEmpty()) {
                    setEffects(effects, result);
                }

                // Example with disable-metadata true: a named WOOL:14 with amount 16 comes back as
                // a plain WOOL stack of 1 with durability 14.
                return disableMeta ? new ItemStack(result.getType(), 1, result.getDurability()) : result;
            } else {
                ItemBuilder builder = (new ItemBuilder(material)).setDurability(damage).setName(displayName).setLore(lore).setGlow(glow).setAmount(amount).setCustomData(customModelData);

                try {
                    if (hideAttrs) {
                        builder.addItemFlag(ItemFlag.HIDE_ATTRIBUTES);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideEffects) {
                        builder.addItemFlag(ItemFlag.HIDE_POTION_EFFECTS);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideUnbreakable) {
                        builder.addItemFlag(ItemFlag.HIDE_UNBREAKABLE);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideDestroys) {
                        builder.addItemFlag(ItemFlag.HIDE_DESTROYS);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hidePlacedOn) {
                        builder.addItemFlag(ItemFlag.HIDE_PLACED_ON);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    if (hideEnchants) {
                        builder.addItemFlag(ItemFlag.HIDE_ENCHANTS);
                    }
                } catch (Throwable ignored) {
                }

                result = builder.toItemStack();
                ItemMeta meta = result.getItemMeta();
                if (flags.isEmpty() || !flags.get(0).equals("*")) {
                    for (String flag : flags) {
                        if (!NBTTag.isOldest()) {
                            FlagAPI.setupFlags(meta, flag);
                        } else {
                            try {
                                meta.addItemFlags(ItemFlag.valueOf(flag));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } else if (!NBTTag.isOldest()) {
                    FlagAPI.setupFlags(meta, "*");
                } else {
                    for (String selectFlag : ItemFlagUtil.getAll()) {
                        if (Arrays.stream(ItemFlag.values()).map(Enum::name).collect(Collectors.toList()).contains(selectFlag)) {
                            try {
                                meta.addItemFlags(ItemFlag.valueOf(selectFlag));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }

                result.setItemMeta(meta);
                List<String> enchants = config.get("enchants") != null ? config.getStringList("enchants") : config.get("Enchants") != null ? config.getStringList("Enchants") : new ArrayList<>();
                enchants.forEach((entry) -> {
                    try {
                        result.addUnsafeEnchantment(Enchantment.getByName(entry.split(":", 2)[0]), Integer.parseInt(entry.split(":", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTags.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTString(result, entry.split("=>", 2)[0], entry.split("=>", 2)[1]);
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsInt.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTInteger(result, entry.split("=>", 2)[0], Integer.parseInt(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsShort.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTShort(result, entry.split("=>", 2)[0], Short.parseShort(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });
                nbtTagsByte.forEach((entry) -> {
                    try {
                        com.norterel.util.item.custom.NBTTag.setNBTByte(result, entry.split("=>", 2)[0], Byte.parseByte(entry.split("=>", 2)[1]));
                    } catch (Throwable ignored) {
                    }
                });

                if (!color.isEmpty()) {
                    setColor(color, result);
                }

                if (!effects.isEmpty()) {
                    setEffects(effects, result);
                }

                return disableMeta ? new ItemStack(result.getType(), 1, result.getDurability()) : result;
            }
        }
    }

    /**
     * Builds a menu icon from a bare material string with no config. It uses the same skull test,
     * colon split and Material fallbacks as the config methods, but sets no name, lore, amount or
     * extras. materialName must be non-null, since length() is called on it first.
     */
    public static ItemStack setupMenuItem(String materialName) {
        Material material = null;
        int damage = 0;
        // Integer switch here: 1 for a skull source, 0 otherwise.
        int customSkull = 0;
        String skullUrl = "";
        // long values, item markers or JSON are treated as skull textures; otherwise "MATERIAL:data"
        if (materialName.length() >= 60 || materialName.contains("[YSTORE_ITEM]") || materialName.contains("{") && materialName.contains("}")) {
            customSkull = 1;
            skullUrl = materialName;
        } else if (materialName.contains(":")) {
            String combined = materialName;
            materialName = combined.split(":", 2)[0];
            try {
                damage = Integer.parseInt(combined.split(":", 2)[1]);
            } catch (NumberFormatException ignored) {
                materialName = combined;
            }
        }

        if (customSkull == 0) {
            try {
                material = Verify.isNumeric(materialName) ? Material.getMaterial(Integer.parseInt(materialName)) : Material.valueOf(materialName.replace("LEGACY_", ""));
            } catch (Throwable error) {
                try {
                    material = materialName.equals("0") ? Material.AIR : Material.valueOf(materialName);
                } catch (Throwable ignored) {
                    try {
                        material = Verify.find("GRASS", "BARRIER");
                    } catch (Throwable ignored2) {
                        material = Verify.find("BARRIER", "STONE");
                    }
                }
            }
        }

        if (customSkull != 0) {
            // Skull icons get an empty name and lore, includeLore false and model data 0.
            return (new CustomSkull()).getSkull(skullUrl, "", new ArrayList<>(), false, 0);
        } else {
            ItemBuilder builder = new ItemBuilder(material);

            // Non-skull icons always try HIDE_ATTRIBUTES and HIDE_POTION_EFFECTS, each in its own
            // try so one failure does not block the other.
            try {
                builder.addItemFlag(ItemFlag.HIDE_ATTRIBUTES);
            } catch (Throwable ignored) {
            }

            try {
                builder.addItemFlag(ItemFlag.HIDE_POTION_EFFECTS);
            } catch (Throwable ignored) {
            }

            // Durability comes only from the colon suffix: "WOOL:14" gives 14, and a plain name
            // sets 0.
            return builder.setDurability(damage).toItemStack();
        }
    }

    /**
     * Parses colorCode as R:G:B and dyes the item only when its type name contains LEATHER.
     * "255:0:128" splits into "255" and "0:128", then into 0 and 128, giving Color.fromRGB(255, 0,
     * 128). A missing part, a non-number or a component outside 0 to 255 throws, and the item is
     * left as it was.
     */
    private static void setColor(String colorCode, ItemStack itemStack) {
        try {
            Color color = Color.fromRGB(Integer.parseInt(colorCode.split(":", 2)[0]), Integer.parseInt(colorCode.split(":", 2)[1].split(":", 2)[0]), Integer.parseInt(colorCode.split(":", 2)[1].split(":", 2)[1]));
            // Any type whose name contains LEATHER but whose meta is not a LeatherArmorMeta fails
            // the cast, and the catch leaves it uncoloured.
            if (itemStack.getType().name().contains("LEATHER")) {
                LeatherArmorMeta meta = (LeatherArmorMeta) itemStack.getItemMeta();
                meta.setColor(color);
                // Writing the meta back is required, since getItemMeta handed out a copy.
                itemStack.setItemMeta(meta);
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * Sets base potion data on types whose name contains POTION, such as POTION or SPLASH_POTION.
     * An entry "SPEED-true:false" gives PotionType.SPEED, extended true and upgraded false.
     */
    private static void setEffects(List<String> effects, ItemStack itemStack) {
        try {
            if (itemStack.getType().name().contains("POTION")) {
                PotionMeta potionMeta = (PotionMeta) itemStack.getItemMeta();
                // Each entry replaces the base data set by the one before, so with several valid
                // entries only the last is kept.
                effects.forEach((potionEffectType -> {
                    PotionType type = PotionType.valueOf(potionEffectType.split("-", 2)[0]);
                    // Boolean.parseBoolean treats anything but a case-insensitive "true" as false,
                    // so "SPEED-yes:no" is neither extended nor upgraded.
                    boolean extended = Boolean.parseBoolean(potionEffectType.split("-", 2)[1].split(":", 2)[0]);
                    boolean upgraded = Boolean.parseBoolean(potionEffectType.split("-", 2)[1].split(":", 2)[1]);
                    // PotionData throws for combinations it does not accept, such as extended and
                    // upgraded together; an entry without "-" or ":" throws on the missing index.
                    potionMeta.setBasePotionData(new PotionData(type, extended, upgraded));
                }));

                // Reached only if every entry parsed: any throw inside forEach jumps to the catch
                // and skips this call, so the list applies as a whole or not at all.
                itemStack.setItemMeta(potionMeta);
            }
        } catch (Throwable ignored) {
        }

    }
}
