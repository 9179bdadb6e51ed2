// Stand-in for Minecraft's StandingAndWallBlockItem (the game is not rebuilt): a torch-like item with a wall form for side faces.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import standin.Mixins;

public class StandingAndWallBlockItem extends BlockItem {
    private final Block wallBlock;

    public StandingAndWallBlockItem(Block standing, Block wall) {
        super(standing);
        this.wallBlock = wall;
    }

    /** On a side face the wall form facing that way, else the standing form; null when neither survives. */
    @Override protected BlockState getPlacementState(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        BlockState state = null;
        if (face != Direction.UP && face != Direction.DOWN) {
            BlockState wall = facing(wallBlock.defaultBlockState(), face);
            if (wall != null && wall.canSurvive(ctx.getLevel(), ctx.getClickedPos())) state = wall;
        }
        if (state == null) {
            BlockState standing = getBlock().getStateForPlacement(ctx);
            if (standing != null && standing.canSurvive(ctx.getLevel(), ctx.getClickedPos())) state = standing;
        }
        return Mixins.atReturn(StandingAndWallBlockItem.class, "getPlacementState", state, ctx);
    }

    private static BlockState facing(BlockState state, Direction face) {
        for (Property<?> p : state.getProperties())
            if (p.getName().equals("facing")) return with(state, p, face.toString());
        return null;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(null);
    }
}
