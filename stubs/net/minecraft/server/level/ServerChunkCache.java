// Stand-in for Minecraft's ServerChunkCache (the game is not rebuilt): loaded chunks, their tickets and status.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * A chunk within two of a player is block-ticking; further out, up to the view distance, or held by a
 * ticket, it is loaded but not ticking. What loads is worked out on each tick, so a new ticket's chunk
 * is there from the next tick on.
 */
public final class ServerChunkCache {
    private static final int TICKING = 2;
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<Long, Integer> tickets = new HashMap<>();
    private final Map<Long, LevelChunk> loaded = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                tickets.merge(new ChunkPos(pos.x + dx, pos.z + dz).toLong(), 1, Integer::sum);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                tickets.computeIfPresent(new ChunkPos(pos.x + dx, pos.z + dz).toLong(), (k, n) -> n == 1 ? null : n - 1);
    }

    /** How many chunks a ticket holds. */
    public int ticketCount() { return tickets.size(); }

    public LevelChunk getChunkNow(int x, int z) { return loaded.get(new ChunkPos(x, z).toLong()); }

    public FullChunkStatus status(ChunkPos pos) {
        if (!loaded.containsKey(pos.toLong())) return FullChunkStatus.INACCESSIBLE;
        for (ServerPlayer p : level.players())
            if (ChunkMap.distance(ChunkPos.of(p.blockPosition()), pos) <= TICKING) return FullChunkStatus.BLOCK_TICKING;
        return FullChunkStatus.FULL;
    }

    /** A block changed: players watching a block-ticking chunk are sent it; other chunks send nothing. */
    public void blockChanged(BlockPos pos) {
        ChunkPos chunk = ChunkPos.of(pos);
        if (!status(chunk).isOrAfter(FullChunkStatus.BLOCK_TICKING)) return;
        for (ServerPlayer p : chunkMap.getPlayers(chunk, false))
            p.connection.send(new BlockUpdatePacket(pos, level.getBlockState(pos)));
    }

    /** Loads what players and tickets hold, and drops the rest. */
    public void tick() {
        Map<Long, LevelChunk> now = new HashMap<>();
        for (long key : tickets.keySet()) now.put(key, chunk(key));
        for (ServerPlayer p : level.players()) {
            ChunkPos at = ChunkPos.of(p.blockPosition());
            for (int dx = -ChunkMap.VIEW; dx <= ChunkMap.VIEW; dx++)
                for (int dz = -ChunkMap.VIEW; dz <= ChunkMap.VIEW; dz++) {
                    long key = new ChunkPos(at.x + dx, at.z + dz).toLong();
                    now.put(key, chunk(key));
                }
        }
        loaded.clear();
        loaded.putAll(now);
    }

    private LevelChunk chunk(long key) {
        LevelChunk had = loaded.get(key);
        return had != null ? had : new LevelChunk(level, new ChunkPos((int) key, (int) (key >>> 32)));
    }
}
