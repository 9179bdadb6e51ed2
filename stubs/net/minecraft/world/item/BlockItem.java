// Stand-in for Minecraft's BlockItem (the game is not rebuilt): an item that places its block, through the mod's mixin hook.
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import standin.Mixins;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        super(block.toString(), block instanceof ShulkerBoxBlock ? 1 : 64);
        this.block = block;
    }

    public Block getBlock() { return block; }

    @Override public boolean canFitInsideContainerItems() { return !(block instanceof ShulkerBoxBlock); }

    /** The block's placement state, or null when it can't survive there; mixins run on the return. */
    protected BlockState getPlacementState(BlockPlaceContext ctx) {
        BlockState state = getBlock().getStateForPlacement(ctx);
        if (state != null && !state.canSurvive(ctx.getLevel(), ctx.getClickedPos())) state = null;
        return Mixins.atReturn(BlockItem.class, "getPlacementState", state, ctx);
    }

    /** Places the block at the clicked position; false when there is no state to place. */
    public boolean place(BlockPlaceContext ctx) {
        BlockState state = getPlacementState(ctx);
        if (state == null) return false;
        ctx.getLevel().setBlock(ctx.getClickedPos(), state, 11);
        return true;
    }
}
