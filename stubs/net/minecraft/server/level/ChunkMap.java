// Stand-in for Minecraft's ChunkMap (the game is not rebuilt): which players watch a chunk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public final class ChunkMap {
    /** How many chunks around its own a player sees. */
    public static final int VIEW = 4;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            int d = distance(ChunkPos.of(p.blockPosition()), pos);
            if (onlyOnEdge ? d == VIEW : d <= VIEW) out.add(p);
        }
        return out;
    }

    static int distance(ChunkPos a, ChunkPos b) { return Math.max(Math.abs(a.x - b.x), Math.abs(a.z - b.z)); }
}
