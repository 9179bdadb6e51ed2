// Stand-in for Minecraft's Block (the game is not rebuilt): an id, its properties and all its shared states.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final Identifier id;
    private final BlockState defaultState;

    /** A block with its id ({@code stone} or {@code minecraft:stone}) and its properties, in order. */
    public Block(String id, Property<?>... properties) {
        this.id = Identifier.parse(id);
        this.defaultState = BlockState.createStates(this, List.of(properties)).get(0);
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** The state an item places for this block. */
    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }

    /** The block entity a new state of this block gets, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /** Whether the state can stay at pos (BlockState.canSurvive asks this). */
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    @Override public String toString() { return id.toString(); }
}
