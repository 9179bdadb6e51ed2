// Stand-in for Minecraft's Level (the game is not rebuilt): a world of blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = dimension("minecraft:overworld");
    public static final ResourceKey<Level> NETHER = dimension("minecraft:the_nether");
    public static final ResourceKey<Level> END = dimension("minecraft:the_end");

    /** Puts a block state at a position; true when it changed anything. */
    public abstract boolean setBlock(BlockPos pos, BlockState state, int flags);

    private static ResourceKey<Level> dimension(String id) {
        return new ResourceKey<>(Identifier.parse("minecraft:dimension"), Identifier.parse(id));
    }
}
