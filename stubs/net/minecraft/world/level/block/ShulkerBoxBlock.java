// Stand-in for Minecraft's ShulkerBoxBlock (the game is not rebuilt): a block that keeps a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(String id) { super(id); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BlockEntity(pos, state); }
}
