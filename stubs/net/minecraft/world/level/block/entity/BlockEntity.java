// Stand-in for Minecraft's BlockEntity (the game is not rebuilt): the extra data of a block (a chest's items), kept as a tag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private CompoundTag data = new CompoundTag();
    private boolean changed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getBlockPos() { return pos; }

    public BlockState getBlockState() { return state; }

    /** A copy of the data plus id (the block's id), x, y and z. */
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag out = data.copy();
        out.putString("id", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        out.putInt("x", pos.getX());
        out.putInt("y", pos.getY());
        out.putInt("z", pos.getZ());
        return out;
    }

    /** Replaces the data with the input's, leaving out id, x, y and z. */
    public void loadWithComponents(ValueInput input) {
        CompoundTag tag = input.tag();
        for (String key : new String[] {"id", "x", "y", "z"}) tag.remove(key);
        data = tag;
    }

    public void setChanged() { changed = true; }

    /** Whether setChanged was called. */
    public boolean isChanged() { return changed; }
}
