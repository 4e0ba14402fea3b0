// Stand-in for Paper's API: the materials the plugin and its tries name, with a few more of each market category.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false, false),
    STONE(true, false), DIRT(true, false), OAK_LOG(true, false), GLASS(true, false), TNT(true, false),
    GRAY_STAINED_GLASS_PANE(true, false), END_PORTAL_FRAME(true, false), BARRIER(true, false),
    RED_CONCRETE(true, false), GREEN_CONCRETE(true, false), HOPPER(true, false), SUNFLOWER(true, false),
    APPLE(false, true), BREAD(false, true), COOKED_BEEF(false, true), GOLDEN_APPLE(false, true),
    DIAMOND_SWORD(false, false), IRON_PICKAXE(false, false), IRON_AXE(false, false), IRON_HELMET(false, false),
    DIAMOND_CHESTPLATE(false, false), IRON_BOOTS(false, false),
    DIAMOND(false, false), STICK(false, false), ARROW(false, false), BOOK(false, false), NAME_TAG(false, false),
    GOLD_NUGGET(false, false), GOLD_INGOT(false, false), EMERALD(false, false);

    private final boolean block;
    private final boolean edible;

    Material(boolean block, boolean edible) {
        this.block = block;
        this.edible = edible;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isEdible() {
        return edible;
    }

    /**
     * Only the constants listed here match, so other real material names give null; unlike Bukkit,
     * characters other than spaces are not stripped.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
