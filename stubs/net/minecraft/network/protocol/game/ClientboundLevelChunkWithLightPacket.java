// Stand-in for Minecraft's chunk packet (the game is not rebuilt): a whole chunk as the client receives it.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public final class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyLight, BitSet blockLight) {
        pos = chunk.getPos();
        blocks = chunk.blocks();
    }

    public ChunkPos pos() { return pos; }

    /** The chunk's blocks that aren't air, as sent. */
    public Map<BlockPos, BlockState> blocks() { return blocks; }
}
