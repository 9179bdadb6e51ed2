// Stand-in for Minecraft's Items (the game is not rebuilt): every item in the stand-in registry.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

/**
 * Only these items exist in this stub, unlike Minecraft's Items, which holds every item in the
 * game.
 */
public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item STONE = new BlockItem(Blocks.STONE);
    public static final Item BRICKS = new BlockItem(Blocks.BRICKS);
    public static final Item CHEST = new BlockItem(Blocks.CHEST);
    public static final Item OAK_SAPLING = new BlockItem(Blocks.OAK_SAPLING);
    public static final Item FILLED_MAP = new Item("filled_map");
    public static final Item PAPER = new Item("paper");
    public static final Item WRITABLE_BOOK = new Item("writable_book", 1);
    public static final Item CLOCK = new Item("clock");
    public static final Item LIME_CONCRETE = new BlockItem(Blocks.LIME_CONCRETE);
    public static final Item RED_CONCRETE = new BlockItem(Blocks.RED_CONCRETE);
    public static final Item REPEATER = new BlockItem(Blocks.REPEATER);
    public static final Item ARROW = new Item("arrow");
    public static final Item OAK_SLAB = new BlockItem(Blocks.OAK_SLAB);
    public static final Item OAK_STAIRS = new BlockItem(Blocks.OAK_STAIRS);
    public static final Item TORCH = new StandingAndWallBlockItem(Blocks.TORCH, Blocks.WALL_TORCH);
    public static final Item SHULKER_BOX = new BlockItem(Blocks.SHULKER_BOX);

    private Items() {}
}
