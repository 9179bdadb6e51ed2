// Stand-in for Minecraft's Blocks (the game is not rebuilt): every block in the stand-in registry.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class Blocks {
    private static final EnumProperty<Direction> FACING =
            EnumProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    private static final EnumProperty<String> HALF = EnumProperty.create("half", "bottom", "top");

    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block BRICKS = new Block("bricks");
    public static final Block CHEST = new Block("chest") {
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BlockEntity(pos, state); }
    };
    public static final Block OAK_SAPLING = new Block("oak_sapling");
    public static final Block LIME_CONCRETE = new Block("lime_concrete");
    public static final Block RED_CONCRETE = new Block("red_concrete");
    public static final Block REPEATER = new Block("repeater");
    public static final Block OAK_SLAB = new SlabBlock("oak_slab");
    /** Stairs: facing north when placed, half=top when placed on a face from below. */
    public static final Block OAK_STAIRS = new Block("oak_stairs", FACING, HALF) {
        // Facing always stays north in this stub, unlike Minecraft, where stairs face the placing
        // player's direction.
        @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            return defaultBlockState().setValue(HALF, ctx.getClickedFace() == Direction.DOWN ? "top" : "bottom");
        }
    };
    /** A torch needs a block below it. */
    public static final Block TORCH = new Block("torch") {
        @Override public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            // Any non-air block below holds the torch in this stub, unlike Minecraft, which needs
            // a sturdy centre face below.
            return !level.getBlockState(pos.relative(Direction.DOWN)).isAir();
        }
    };
    /** A wall torch needs the block behind it, opposite its facing. */
    public static final Block WALL_TORCH = new Block("wall_torch", FACING) {
        @Override public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            return !level.getBlockState(pos.relative(state.getValue(FACING).getOpposite())).isAir();
        }
    };
    public static final Block SHULKER_BOX = new ShulkerBoxBlock("shulker_box");

    private Blocks() {}
}
