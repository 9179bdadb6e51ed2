/*
 * Takes paste messages from clients, decodes them and hands each to one shared engine together
 * with a fresh context for the sending player. The context gates each request on the current
 * policy and on creative mode, and hands the engine a target bound to the player's current level.
 * The target adds a chunk ticket for each chunk it is asked about, remembers which ones it added
 * so that release removes only those, and queues every block it writes in an UnsentChunks that the
 * engine flushes through slice, end and again. Once per server tick, tick gives the engine a time
 * budget taken from whatever is left of the tick.
 */
package com.telrario.policy.server;

import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.PasteEngine;
import com.telrario.policy.common.PasteWire;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Places a paste on the server. The placement rules and the pacing are the shared
 * {@link PasteEngine}; this class is the glue around it: chunk tickets, block states
 * parsed from the wire text, and the time budget handed to the engine.
 */
public final class ServerPaste {
    /** The setBlock flags used for every placement and restore. */
    private static final int FLAGS = 818;

    /** Slice budget: five to thirty milliseconds, measured off actual tick time. */
    private static final long MIN_BUDGET = 5_000_000L;
    private static final long MAX_BUDGET = 30_000_000L;
    /**
     * The nominal length of one server tick in nanoseconds; the budget is measured against it.
     */
    private static final long TICK = 50_000_000L;

    private static final PasteEngine<BlockState, CompoundTag> ENGINE =
            new PasteEngine<>(s -> PolicyServer.LOG.info("TelraRio Policy: {}", s));

    private ServerPaste() {}

    public static void receive(ServerPlayer player, byte[] data) {
        PasteWire.ClientMessage message;
        try {
            // A message that fails to decode is logged and dropped, and no status goes back to the
            // client.
            message = PasteWire.decodeClient(data);
        } catch (IOException e) {
            PolicyServer.LOG.warn("TelraRio Policy: ignoring a malformed paste message from {}: {}",
                    player.getName().getString(), e.getMessage());
            return;
        }
        // A new Ctx is built for each message, so its gates read the player's state as it is when
        // the engine asks.
        ENGINE.handle(player.getUUID(), message, new Ctx(player));
    }

    /**
     * Passes the player's id on to the engine's forget.
     */
    public static void forget(UUID player) { ENGINE.forget(player); }

    public static void tick(MinecraftServer server) {
        // The spare time is the tick length minus the average tick time, clamped to the budget
        // range: an average of 30 ms gives 20 ms, an average of 48 ms gives 2 ms and is raised to
        // 5 ms, and an idle 5 ms gives 45 ms, which is cut to 30 ms. An average above 50 ms makes
        // the value negative, and it still clamps to 5 ms.
        long free = TICK - server.getAverageTickTimeNanos();
        ENGINE.tick(Math.max(MIN_BUDGET, Math.min(MAX_BUDGET, free)));
    }

    /** Everything the engine asks about a request: gates on the current policy,
     *  and the world behind the target it is handed. */
    private record Ctx(ServerPlayer player) implements PasteEngine.Context<BlockState, CompoundTag> {
        /**
         * Null means allowed; anything else is the text sent back. Policy is checked first, so on
         * a server with paste turned off every player is told that, whatever their game mode.
         */
        @Override public String refusal() {
            if (!PolicyServer.policy().allows(Catalog.BUILDPRINT, Catalog.BUILDPRINT_PASTE))
                return "Paste is turned off on this server.";
            if (!player.isCreative()) return "Paste only works in creative mode.";
            return null;
        }

        @Override public String dimension() { return player.level().dimension().identifier().toString(); }

        /**
         * Each call builds a new LevelTarget with its own ticket set and its own unsent queue,
         * bound to whichever level the player is in at that moment.
         */
        @Override public PasteEngine.Target<BlockState, CompoundTag> world() { return new LevelTarget(player.level()); }

        @Override public int maxBlocks() {
            // The policy's paste limit is read on every call.
            return PolicyServer.policy().limit(Catalog.BUILDPRINT, Catalog.BUILDPRINT_PASTE_MAX);
        }

        @Override public void send(PasteWire.Status status) {
            // Statuses meant for a player who has already disconnected are dropped.
            if (!player.hasDisconnected())
                PolicyServer.net().send(player, new PastePayloads.Status(PasteWire.encode(status)));
        }
    }

    /** The real target: levels, chunk tickets, block entities. */
    private static final class LevelTarget implements PasteEngine.Target<BlockState, CompoundTag> {
        private final ServerLevel level;
        private final UnsentChunks unsent = new UnsentChunks();
        /** Chunk-loading tickets this placement added; each is removed again on release. */
        private final LongOpenHashSet tickets = new LongOpenHashSet();

        LevelTarget(ServerLevel level) { this.level = level; }

        @Override public BlockState parse(String state) {
            try {
                return BlockStateParser.parseForBlock(level.registryAccess().lookupOrThrow(Registries.BLOCK),
                        state, false).blockState();
            } catch (Exception e) { return null; }
        }

        /**
         * A chunk wholly past the border reports ready with no ticket, so the engine never waits
         * on it. Any other chunk gets a radius-0 ticket and reports ready only once getChunkNow
         * returns it.
         */
        @Override public boolean ready(int chunkX, int chunkZ) {
            ChunkPos pos = new ChunkPos(chunkX, chunkZ);
            // a chunk wholly past the border gets no ticket
            if (outsideBorder(chunkX, chunkZ)) return true;
            // add returns false when this target already holds the chunk's ticket, so asking again
            // about a chunk that is still loading adds no second ticket.
            if (tickets.add(PasteEngine.chunkKey(chunkX, chunkZ)))
                level.getChunkSource().addTicketWithRadius(TicketType.PLAYER_LOADING, pos, 0);
            return level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
        }

        /** Whether none of the chunk's four corner blocks lies inside the world border. */
        private boolean outsideBorder(int chunkX, int chunkZ) {
            WorldBorder border = level.getWorldBorder();
            for (int dx = 0; dx <= 1; dx++)
                for (int dz = 0; dz <= 1; dz++) {
                    // The centres of the four corner blocks are tested, at offsets 0 and 15 plus
                    // 0.5: chunk (2, -1) checks x 32.5 and 47.5 against z -15.5 and -0.5.
                    if (border.isWithinBounds(chunkX * 16 + dx * 15 + 0.5, chunkZ * 16 + dz * 15 + 0.5))
                        return false;
                }
            return true;
        }

        @Override public void release(int chunkX, int chunkZ) {
            // Only tickets this target added are removed; a release for an unknown chunk, or a
            // second release, does nothing.
            if (!tickets.remove(PasteEngine.chunkKey(chunkX, chunkZ))) return;
            ChunkPos pos = new ChunkPos(chunkX, chunkZ);
            level.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING, pos, 0);
        }

        @Override public boolean inWorld(int x, int y, int z) {
            BlockPos pos = new BlockPos(x, y, z);
            // A position counts as in the world only if it is inside both the build height and the
            // world border.
            return !level.isOutsideBuildHeight(pos) && level.getWorldBorder().isWithinBounds(pos);
        }

        @Override public boolean isEmpty(int x, int y, int z) {
            return level.getBlockState(new BlockPos(x, y, z)).isAir();
        }

        @Override public BlockState state(int x, int y, int z) {
            return level.getBlockState(new BlockPos(x, y, z));
        }

        @Override public CompoundTag blockEntity(int x, int y, int z) {
            BlockEntity be = level.getBlockEntity(new BlockPos(x, y, z));
            // Returns null when there is no block entity; otherwise the full saved tag, which
            // restore can later load back.
            return be == null ? null : be.saveWithFullMetadata(level.registryAccess());
        }

        @Override public boolean set(int x, int y, int z, BlockState state) {
            BlockPos pos = new BlockPos(x, y, z);
            // Only writes that setBlock reports as done are queued for sending.
            boolean did = level.setBlock(pos, state, FLAGS);
            if (did) unsent.written(level, pos);
            return did;
        }

        /** Unparseable data is logged at debug level and skipped. */
        @Override public void setBlockEntity(int x, int y, int z, String snbt) {
            try {
                // load does nothing when no block entity exists at the position, for instance when
                // the block written there has none.
                load(new BlockPos(x, y, z), TagParser.parseCompoundFully(snbt));
            } catch (Exception e) {
                PolicyServer.LOG.debug("TelraRio Policy: bad block entity data at {} {} {}: {}", x, y, z, e.getMessage());
            }
        }

        @Override public void restore(int x, int y, int z, BlockState state, CompoundTag blockEntity) {
            BlockPos pos = new BlockPos(x, y, z);
            // Unlike set, restore queues the position whether or not setBlock reports a change.
            level.setBlock(pos, state, FLAGS);
            if (blockEntity != null) load(pos, blockEntity);
            unsent.written(level, pos);
        }

        @Override public void slice() { unsent.sendDue(level); }

        /**
         * Returns whatever sendAll reports to the engine.
         */
        @Override public boolean end() { return unsent.sendAll(level); }

        @Override public void again() { unsent.sendAgain(level); }

        private void load(BlockPos pos, CompoundTag tag) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) return;
            // Load problems go to a discarding reporter, so they are not reported. setChanged then
            // marks the block entity as modified and blockChanged queues the position for clients.
            be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            be.setChanged();
            level.getChunkSource().blockChanged(pos);
        }
    }
}
