package com.telrario.policy.server;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Tracks writes into loaded chunks that are not block-ticking and re-sends those chunks
 * in full to the players watching them. Consecutive calls on the same chunk reuse the
 * last ticking answer.
 */
public final class UnsentChunks {

    /**
     * One second in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long EVERY = 1_000_000_000L;

    /**
     * dirty is emptied on every send; all keeps each marked chunk until sendAgain.
     */
    private final LongOpenHashSet dirty = new LongOpenHashSet();
    private final LongOpenHashSet all = new LongOpenHashSet();
    /**
     * MIN_VALUE means the first call always looks up the chunk.
     */
    private long lastKey = Long.MIN_VALUE;
    private boolean lastTicking;
    /**
     * Set at construction, so the first sendDue waits a full second.
     */
    private long lastSent = System.nanoTime();

    /** Mark the chunk at {@code pos} if it is loaded but not block-ticking. */
    void written(ServerLevel level, BlockPos pos) {
        long key = ChunkPos.pack(pos);
        if (key == lastKey) {
            if (!lastTicking) {
                dirty.add(key);
                all.add(key);
            }
            return;
        }
        // The cached answer stays in use until a different chunk is written, even if this chunk's
        // status changes in between.
        lastKey = key;
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                pos.getX() >> 4, pos.getZ() >> 4);
        FullChunkStatus status = chunk == null ? null : chunk.getFullStatus();
        // An unloaded chunk counts as ticking, so it is never marked; there would be nothing to
        // send for it.
        lastTicking = chunk == null || status != null && status.isOrAfter(FullChunkStatus.BLOCK_TICKING);
        if (!lastTicking) {
            dirty.add(key);
            all.add(key);
        }
    }

    /** Send what is marked, but at most once per second. */
    void sendDue(ServerLevel level) {
        // Any send, including sendAll and sendAgain, restarts this one-second window.
        if (dirty.isEmpty() || System.nanoTime() - lastSent < EVERY) {
            return;
        }
        send(level, dirty);
        dirty.clear();
    }

    /** Send what is marked now; returns whether any chunk has been marked since the last {@link #sendAgain}. */
    boolean sendAll(ServerLevel level) {
        if (!dirty.isEmpty()) {
            send(level, dirty);
        }
        dirty.clear();
        return !all.isEmpty();
    }

    /** Send again every chunk marked so far, then forget them. */
    void sendAgain(ServerLevel level) {
        send(level, all);
        all.clear();
    }

    /** Full chunk packet, with light, to every player watching each chunk. */
    private void send(ServerLevel level, LongOpenHashSet chunks) {
        // Keys store x in the low 32 bits and z in the high 32 bits, matching ChunkPos.pack.
        lastSent = System.nanoTime();
        for (LongIterator i = chunks.iterator(); i.hasNext(); ) {
            long key = i.nextLong();
            int x = (int) key;
            int z = (int) (key >>> 32);
            LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
            // Chunks that unloaded or have no watchers are skipped, and the caller's clear drops
            // them anyway.
            if (chunk == null) {
                continue;
            }
            List<ServerPlayer> players = level.getChunkSource().chunkMap.getPlayers(
                    new ChunkPos(x, z), false);
            if (players.isEmpty()) {
                continue;
            }
            // One packet is built per chunk and shared by all its watchers.
            ClientboundLevelChunkWithLightPacket packet =
                    new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null);
            for (ServerPlayer p : players) {
                p.connection.send(packet);
            }
        }
    }
}
