// Stand-in for Minecraft's ValueInput (the game is not rebuilt): saved data handed to an object to load.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public interface ValueInput {
    /** A copy of all the data. */
    CompoundTag tag();
}
