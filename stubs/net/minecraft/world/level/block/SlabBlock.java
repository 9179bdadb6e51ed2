// Stand-in for Minecraft's SlabBlock (the game is not rebuilt): type=bottom|top|double, waterlogged; top when placed on a face from below.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class SlabBlock extends Block {
    private static final EnumProperty<String> TYPE = EnumProperty.create("type", "bottom", "top", "double");
    private static final EnumProperty<Boolean> WATERLOGGED = EnumProperty.create("waterlogged", false, true);

    public SlabBlock(String id) { super(id, TYPE, WATERLOGGED); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(TYPE, ctx.getClickedFace() == Direction.DOWN ? "top" : "bottom");
    }
}
