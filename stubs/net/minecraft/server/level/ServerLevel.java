// Stand-in for Minecraft's ServerLevel (the game is not rebuilt): one dimension's blocks, block entities and chunks, in memory.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final ServerChunkCache chunks = new ServerChunkCache(this);
    private final WorldBorder border = new WorldBorder();
    private final LevelLightEngine light = new LevelLightEngine();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public MinecraftServer getServer() { return server; }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }

    public ServerChunkCache getChunkSource() { return chunks; }

    public WorldBorder getWorldBorder() { return border; }

    public LevelLightEngine getLightEngine() { return light; }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }

    /**
     * Here the build range is fixed at -64 to 319 for every dimension, unlike Minecraft, which
     * takes the range from the dimension's type.
     */
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < -64 || pos.getY() > 319; }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Sets the state, replaces the block entity when the block changes, and tells watching players. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // This stub ignores the flags, so no neighbour or shape updates run, unlike Minecraft,
        // where the flag bits choose them.
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            BlockEntity made = state.getBlock().newBlockEntity(pos, state);
            if (made != null) blockEntities.put(pos, made);
        }
        chunks.blockChanged(pos);
        return true;
    }

    /** The blocks of one chunk that aren't air. */
    public Map<BlockPos, BlockState> blocksIn(ChunkPos chunk) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        blocks.forEach((pos, state) -> { if (ChunkPos.of(pos).equals(chunk)) out.put(pos, state); });
        return out;
    }
}
