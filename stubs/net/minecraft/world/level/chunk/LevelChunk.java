// Stand-in for Minecraft's LevelChunk (the game is not rebuilt): a loaded chunk of a level.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunk {
    private final ServerLevel level;
    private final ChunkPos pos;

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }

    public FullChunkStatus getFullStatus() { return level.getChunkSource().status(pos); }

    /** The blocks in this chunk that aren't air. */
    public Map<BlockPos, BlockState> blocks() { return level.blocksIn(pos); }
}
