package com.telrario.policy.common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Runs paste jobs for players.
 * <p>
 * A player's paste becomes a {@link Job} that is <em>queued</em> as its
 * messages arrive and applied afterwards under a per-tick time budget, shared
 * evenly between every player with paste work in flight.
 * <p>
 * The engine is generic over the parsed block-state type {@code S} and the
 * block-entity type {@code U}, so it stays free of game classes: the loader
 * adapter supplies a {@link Target} that parses state specs, reads and writes
 * blocks, replaces block entities and reports which chunks are ready to be
 * written.
 */
public final class PasteEngine<S, U> {

    /** Undos remembered per player; the oldest scrolls off. */
    public static final int HISTORY = 5;

    /** Absolute server cap on blocks one paste may change, regardless of config. */
    public static final int ABSOLUTE_MAX_BLOCKS = 16_000_000;

    /** How many blocks a paste may have sent ahead of what the server has applied. */
    static final int MAX_AHEAD = 1 << 20;

    /** Per-job cap on block-entity bytes held until their block applies. */
    static final int MAX_HELD_BYTES = 64 << 20;

    /**
     * Default cap on undo entries held across all players; past it the oldest
     * undos are dropped and those pastes can no longer be undone.
     */
    static final int UNDO_BUDGET = 32 << 20;

    /** Chunks one job holds at most. */
    static final int MAX_CHUNKS = 64;

    /** Pending sections considered per tick when picking what to work on. */
    static final int LOOKAHEAD = 64;

    /** Idle ticks before a held chunk is released. */
    static final int IDLE_TICKS = 40;

    /** Ticks between progress packets. */
    private static final int PROGRESS_EVERY_TICKS = 10;

    /** Ticks after a paste ends before its world's {@link Target#again()} is called. */
    static final int SETTLE_TICKS = 20;

    /** Deployment-specific hooks supplied by the loader adapter. */
    public interface Context<S, U> {
        /** Why applying blocks must stop right now; null to proceed. */
        String refusal();

        /** The world a paste starting now would target. */
        String dimension();

        /** The live world paste jobs apply to. */
        Target<S, U> world();

        /** This player's per-paste block cap. {@code <= 0} means "only the absolute cap". */
        int maxBlocks();

        /** Sends a status packet back to the player. */
        void send(PasteWire.Status packet);
    }

    /** The world blocks get applied to (per job, so tests can fake one). */
    public interface Target<S, U> {
        /** Parses one palette entry; null when the block is unknown. */
        S parse(String spec);

        /** Whether the chunk is ready to be written now. */
        default boolean ready(int chunkX, int chunkZ) {
            return true;
        }

        /** Undoes a {@link #ready} gate: called for every chunk a job held. */
        default void release(int chunkX, int chunkZ) {
        }

        /** Whether the position is inside the world's height range; blocks outside are ignored. */
        default boolean inWorld(int x, int y, int z) {
            return true;
        }

        /** Whether the position is currently empty; existing blocks are kept when not replacing. */
        boolean isEmpty(int x, int y, int z);

        /** The position's current state (recorded for undo). */
        S state(int x, int y, int z);

        /** A copy of the position's current block entity, or null (recorded for undo). */
        U blockEntity(int x, int y, int z);

        /** Writes the state; true if the block changed. */
        boolean set(int x, int y, int z, S state);

        /** Parses SNBT and replaces the block entity at the position. */
        void setBlockEntity(int x, int y, int z, String snbt);

        /** Puts a recorded state and block entity back during undo (null entity = remove any). */
        void restore(int x, int y, int z, S state, U blockEntity);

        /** Called after each tick's work on a job that is still running. */
        default void slice() {
        }

        /**
         * Called when a paste or undo ends; returning true asks for
         * {@link #again()} once {@link #SETTLE_TICKS} ticks have passed.
         */
        default boolean end() {
            return false;
        }

        /** Re-sends the pasted chunks to clients. */
        default void again() {
        }
    }

    private final Map<UUID, Session<S, U>> sessions = new LinkedHashMap<>();
    private final Consumer<String> log;
    /** Worlds whose paste just ended, with the ticks left until {@link Target#again()}. */
    private final Map<Target<S, U>, Integer> settling = new IdentityHashMap<>();
    /** Jobs holding undo memory, oldest first, for one global budget across players. */
    private final Deque<Job<S, U>> undoable = new ArrayDeque<>();
    /** Undo entries currently held across all jobs. */
    private long undoEntries;
    /** Global undo budget in entries; {@link #UNDO_BUDGET} in production, small in tests. */
    private final int undoBudget;
    /** Ticks handled so far; ages the per-chunk gate so idle chunks release. */
    private int now;

    public PasteEngine(Consumer<String> log) {
        this(log, UNDO_BUDGET);
    }

    /** Test hook: a small budget makes eviction reachable. */
    PasteEngine(Consumer<String> log, int undoBudget) {
        this.log = log;
        this.undoBudget = undoBudget;
    }

    /** Handles one client message for the player. */
    public void handle(UUID player, PasteWire.ClientMessage message, Context<S, U> ctx) {
        Session<S, U> s = sessions.computeIfAbsent(player, k -> new Session<>());
        // The latest context replaces the stored one, so later ticks use the newest hooks.
        s.ctx = ctx;
        switch (message) {
            case PasteWire.Begin b -> begin(s, b);
            case PasteWire.Blocks b -> blocks(s, b);
            case PasteWire.BlockEntity e -> blockEntity(s, e);
            case PasteWire.End e -> {
                Job<S, U> j = s.find(e.job());
                if (j != null) {
                    // Ending only marks the job; tickJob finishes it once every queued section has
                    // been applied.
                    j.ended = true;
                }
            }
            case PasteWire.Undo u -> undo(s, u.job());
            case PasteWire.Cancel c -> {
                Job<S, U> j = s.find(c.job());
                if (j != null && !j.finished) {
                    j.cancelled = true;
                    // A cancelled job gets no Done packet.
                    finish(s, j);
                }
            }
        }
    }

    private void begin(Session<S, U> s, PasteWire.Begin b) {
        String refusal = s.ctx.refusal();
        if (refusal == null && !b.dimension().equals(s.ctx.dimension())) {
            refusal = "You changed worlds; paste again from here.";
        }
        // For example, a player limit of 500,000 gives a cap of 500,000. A limit of 0 or
        // 20,000,000 gives 16,000,000.
        int cap = s.ctx.maxBlocks() > 0 ? Math.min(s.ctx.maxBlocks(), ABSOLUTE_MAX_BLOCKS) : ABSOLUTE_MAX_BLOCKS;
        if (refusal == null && b.totalBlocks() > cap) {
            refusal = "This server lets one paste change at most " + cap + " blocks; this one has "
                    + b.totalBlocks() + ". Paste fewer layers at a time.";
        }
        // The one-job-at-a-time rule means a session's jobs deque holds at most one job.
        if (refusal == null && (s.active() != null || s.undoing != null)) {
            refusal = "A paste is still running. Wait for it to finish, or cancel it.";
        }
        if (refusal != null) {
            s.ctx.send(new PasteWire.Error(b.job(), refusal));
            return;
        }
        Job<S, U> job = new Job<>(b, s.ctx.world(), cap);
        s.jobs.addLast(job);
        log.accept("paste " + b.job() + " started: " + b.totalBlocks() + " blocks, air "
                + (b.placeAir() ? "placed" : "skipped") + ", existing blocks "
                + (b.replace() ? "replaced" : "kept"));
    }

    private void blocks(Session<S, U> s, PasteWire.Blocks b) {
        Job<S, U> j = s.find(b.job());
        if (j == null || j.finished) {
            return;
        }
        // Never accept more blocks than announced, nor more than the cap.
        if (j.received + b.local().length > Math.min(j.cap, j.total)) {
            // Since cap never exceeds ABSOLUTE_MAX_BLOCKS, received stays far below int overflow.
            fail(s, j, "The paste sent more blocks than it announced.");
            return;
        }
        // Bound how far received blocks may run ahead of applied ones.
        if (j.received + b.local().length - j.handled > MAX_AHEAD) {
            fail(s, j, "The paste sent blocks faster than the server could take them.");
            return;
        }
        // Parse each palette entry once per job instead of once per section.
        var states = (S[]) new Object[b.palette().size()];
        for (int i = 0; i < states.length; i++) {
            String name = b.palette().get(i);
            states[i] = j.parsed.computeIfAbsent(name, n -> {
                S parsed = j.world.parse(n);
                if (parsed == null && !j.unknown.contains(n)) {
                    j.unknown.add(n);
                }
                return parsed;
            });
        }
        j.received += b.local().length;
        j.pending.addLast(new Section<>(b, states));
    }

    private void blockEntity(Session<S, U> s, PasteWire.BlockEntity e) {
        Job<S, U> j = s.find(e.job());
        // One block entity may announce at most 8 MiB, and every part must fall inside the
        // announced length.
        if (j == null || j.finished
                || e.totalLength() <= 0 || e.totalLength() > (8 << 20)
                || e.offset() < 0 || e.offset() + e.part().length > e.totalLength()) {
            return;
        }
        long key = pack(e.x(), e.y(), e.z());
        byte[] whole = j.partial.get(key);
        if (whole == null) {
            // The full announced length is reserved when a position's first part arrives. This
            // caps held data at MAX_HELD_BYTES before any parts are copied.
            if (j.heldBytes + e.totalLength() > MAX_HELD_BYTES) {
                fail(s, j, "The paste sent more block data (chests, signs) than the server holds at once.");
                return;
            }
            whole = new byte[e.totalLength()];
            j.partial.put(key, whole);
            j.heldBytes += whole.length;
        }
        if (whole.length != e.totalLength()) {
            return; // conflicting totals for one position; ignore the straggler
        }
        System.arraycopy(e.part(), 0, whole, e.offset(), e.part().length);
        int got = j.partialGot.merge(key, e.part().length, Integer::sum);
        if (got >= whole.length) {
            j.partial.remove(key);
            j.partialGot.remove(key);
            String text = new String(whole, StandardCharsets.UTF_8);
            String old = j.blockEntities.put(key, text);
            // The reservation is swapped for the decoded text's char length, minus any text
            // already held for the position. For example, a 100-byte buffer decoding to 98 chars
            // changes heldBytes by -2.
            j.heldBytes += text.length() - whole.length - (old == null ? 0 : old.length());
        }
    }

    private void undo(Session<S, U> s, int jobId) {
        String refusal = s.ctx.refusal();
        if (refusal != null) {
            s.ctx.send(new PasteWire.Error(jobId, refusal));
            return;
        }
        if (s.active() != null || s.undoing != null) {
            s.ctx.send(new PasteWire.Error(jobId, "A paste is still running. Wait for it to finish first."));
            return;
        }
        Job<S, U> target = null;
        var it = s.history.descendingIterator();
        while (it.hasNext()) {
            Job<S, U> j = it.next();
            // Job id 0 picks the newest paste; history is walked newest first.
            if (jobId == 0 || j.id == jobId) {
                target = j;
                break;
            }
        }
        if (target == null) {
            s.ctx.send(new PasteWire.Error(jobId, "There's no paste of yours left to undo on this server."));
            return;
        }
        s.history.remove(target);
        // Taking the job out of undoable keeps eviction from dropping its log mid-undo. Its
        // entries still count against the budget until the undo completes.
        undoable.remove(target);
        target.undo.startUndo();
        s.undoing = target;
    }

    /** One scheduler tick: advances every busy player's work within the budget. */
    public void tick(long budgetNanos) {
        now++;
        if (!settling.isEmpty()) {
            settle();
        }
        if (sessions.isEmpty()) {
            return;
        }
        long deadline = System.nanoTime() + budgetNanos;
        List<Session<S, U>> busy = new ArrayList<>();
        for (Session<S, U> s : sessions.values()) {
            if (s.undoing != null || s.active() != null) {
                busy.add(s);
            }
        }
        if (busy.isEmpty()) {
            return;
        }
        // Each busy player gets an equal share, at least 1 ns. For example, a 2,000,000 ns budget
        // with 4 busy players gives 500,000 ns each.
        long slice = Math.max(1, budgetNanos / busy.size());
        for (Session<S, U> s : busy) {
            // The shared deadline caps each share, so a player who overran shrinks the shares left
            // for later players rather than the tick running long.
            long until = Math.min(deadline, System.nanoTime() + slice);
            Job<S, U> j = s.undoing != null ? s.undoing : s.active();
            try {
                // This is captured before the work runs, because tickUndo clears s.undoing when
                // the undo completes.
                boolean undo = s.undoing != null;
                if (undo) {
                    tickUndo(s, until);
                } else {
                    tickJob(s, j, until);
                }
                // tickJob()/tickUndo() may have finished this job already;
                // only a job still running rests here.
                if (undo ? s.undoing == j : !j.finished) {
                    // Tell the world this job's share of the tick is over.
                    j.world.slice();
                    // Release chunks this job hasn't needed for IDLE_TICKS.
                    j.chunks.idle(j.world, now);
                }
            } catch (RuntimeException | LinkageError | StackOverflowError e) {
                // A broken block must fail its paste, never the tick.
                log.accept("paste failed: " + e);
                if (s.undoing == j) {
                    s.undoing = null;
                    j.chunks.releaseAll(j.world);
                    dropUndo(j); // partially-restored state cannot be undone again
                    s.ctx.send(new PasteWire.Error(j.id, "The server hit an error while undoing: "
                            + e.getClass().getSimpleName()));
                } else if (j != null && !j.finished) {
                    fail(s, j, "The server hit an error while pasting: " + e.getClass().getSimpleName());
                }
            }
        }
    }

    private void tickJob(Session<S, U> s, Job<S, U> j, long until) {
        String refusal = s.ctx.refusal();
        if (refusal != null) {
            fail(s, j, refusal);
            return;
        }
        // Visit up to LOOKAHEAD pending sections, skipping those whose chunk
        // isn't ready, so one slow chunk doesn't stall the rest.
        Set<Long> waiting = new HashSet<>();
        int n = 0;
        var it = j.pending.iterator();
        for (int looked = 0; it.hasNext() && looked < LOOKAHEAD; looked++) {
            Section<S> c = it.next();
            long chunk = chunkKey(c.blocks.baseX() >> 4, c.blocks.baseZ() >> 4);
            // need() runs before the waiting check so that the chunk's last-needed tick is
            // refreshed even while it waits. Skipping the later sections of a waiting chunk keeps
            // each chunk's sections applied in arrival order.
            boolean ready = j.chunks.need(j.world, chunk, now) && !waiting.contains(chunk);
            if (!ready) {
                // Once a chunk isn't ready, its later sections wait this tick too.
                waiting.add(chunk);
                continue;
            }
            PasteWire.Blocks b = c.blocks;
            // Every visit names this section's base, so a section resumed after a deadline keeps
            // its own base even when another section's blocks were recorded in between.
            j.undo.section(b.baseX(), b.baseY(), b.baseZ());
            while (c.cursor < b.local().length) {
                // Check the deadline only every 64th block.
                if ((++n & 63) == 0 && System.nanoTime() > until) {
                    progress(s, j);
                    return;
                }
                int i = c.cursor++;
                // The palette index is read as unsigned 16-bit. An index past this section's
                // palette throws, and the catch in tick turns that into a failed paste.
                S state = c.states[b.state()[i] & 0xFFFF];
                // Local position layout: x in bits 0-3, z in bits 4-7, y in bits 8-11. For
                // example, 0x2A5 is x 5, z 10, y 2 above the section base.
                int local = b.local()[i] & 0xFFF;
                int x = b.baseX() + (local & 15);
                int z = b.baseZ() + ((local >> 4) & 15);
                int y = b.baseY() + (local >> 8);
                j.handled++;
                if (state == null || !j.world.inWorld(x, y, z)) {
                    j.skipped++;
                    continue;
                }
                if (!j.replace && !j.world.isEmpty(x, y, z)) {
                    j.skipped++;
                    continue;
                }
                // Only read the old block while undo is still being recorded.
                boolean keep = j.undo.recording();
                S before = keep ? j.world.state(x, y, z) : null;
                U beforeEntity = keep ? j.world.blockEntity(x, y, z) : null;
                // The old state and block entity are read before set() overwrites them.
                boolean changed = j.world.set(x, y, z, state);
                long key = pack(x, y, z);
                // Held block-entity data is applied only when its block is applied. It counts as a
                // change even if the state was already the same.
                String snbt = j.blockEntities.remove(key);
                if (snbt != null) {
                    j.heldBytes -= snbt.length();
                    j.world.setBlockEntity(x, y, z, snbt);
                    changed = true;
                }
                if (changed) {
                    if (keep) {
                        remember(j, local, key, before, beforeEntity);
                    }
                    j.changed++;
                }
            }
            // A section leaves the queue only when all its blocks are done. A deadline return
            // leaves it in place with its cursor saved.
            it.remove();
        }
        progress(s, j);
        if (j.ended && j.pending.isEmpty()) {
            finish(s, j);
        }
    }

    private void remember(Job<S, U> j, int local, long key, S before, U beforeEntity) {
        if (!j.undo.add(local, before, key, beforeEntity)) {
            // The paste goes on, just no longer undoable.
            dropUndo(j);
            return;
        }
        // The global count grows before the budget check, so the new entry itself can trigger
        // eviction.
        undoEntries++;
        while (undoEntries > undoBudget) {
            // Evict the oldest undo memory, whoever pasted it: the budget
            // bounds the server as a whole.
            Job<S, U> oldest = undoable.pollFirst();
            // Only finished jobs sit in undoable. An empty deque means the running paste alone is
            // over budget, so its own log goes.
            if (oldest == null) {
                dropUndo(j);
                break;
            }
            // Eviction can take another player's paste. It is removed from every history so undo
            // can no longer find it.
            for (Session<S, U> s : sessions.values()) {
                s.history.remove(oldest);
            }
            dropUndo(oldest);
        }
    }

    private void dropUndo(Job<S, U> j) {
        if (j.undo.lost) {
            return;
        }
        // The count is subtracted before lose() zeroes it. The lost flag makes repeat calls
        // harmless.
        undoEntries -= j.undo.count;
        j.undo.lose();
        undoable.remove(j);
    }

    private void tickUndo(Session<S, U> s, long until) {
        Job<S, U> j = s.undoing;
        UndoLog<S, U> u = j.undo;
        // Undo writes blocks too, so it waits while they must stop and goes on once allowed again.
        if (s.ctx.refusal() != null) {
            undoProgress(s, j);
            return;
        }
        int n = 0;
        while (u.cursor > 0) {
            // Same readiness gate as the forward pass; the next few segments'
            // chunks are asked for too, but only the current one must be ready.
            int seg = u.segmentOf(u.cursor - 1);
            boolean ready = true;
            // This asks for the current segment's chunk and up to 7 segments after it, so their
            // chunks are requested before they are needed. Only the current one (k == 0) decides
            // readiness.
            for (int k = 0; k < 8 && seg - k >= 0; k++) {
                long base = u.segBase[seg - k];
                boolean in = j.chunks.need(j.world, chunkKey(unpackX(base) >> 4, unpackZ(base) >> 4), now);
                if (k == 0) {
                    ready = in;
                }
            }
            if (!ready) {
                undoProgress(s, j);
                return;
            }
            long base = u.segBase[seg];
            int bx = unpackX(base);
            int by = unpackY(base);
            int bz = unpackZ(base);
            // The inner loop restores entries down to this segment's first entry. The outer loop
            // then moves on to the previous segment.
            while (u.cursor > u.segStart[seg]) {
                if ((++n & 63) == 0 && System.nanoTime() > until) {
                    undoProgress(s, j);
                    return;
                }
                int i = --u.cursor; // newest first, so changes roll back in reverse order
                int e = u.entry(i);
                int local = e & 0xFFF;
                int x = bx + (local & 15);
                int z = bz + ((local >> 4) & 15);
                int y = by + (local >> 8);
                // The unsigned shift recovers palette ids with the top bit set. The block entity
                // looked up here is the first one recorded for the position.
                j.world.restore(x, y, z, u.palette.get(e >>> 12), u.blockEntities.get(pack(x, y, z)));
            }
        }
        s.undoing = null;
        j.chunks.releaseAll(j.world);
        int restored = u.count;
        // The global count drops before lose() zeroes the log's count.
        undoEntries -= u.count;
        u.lose();
        ended(j.world);
        s.ctx.send(new PasteWire.Undone(j.id, restored));
        log.accept("paste " + j.id + " undone: " + restored + " blocks put back");
    }

    private void undoProgress(Session<S, U> s, Job<S, U> j) {
        // The tick counter is shared with the paste pass, and progress goes out on every tenth
        // call.
        if (++j.ticks % PROGRESS_EVERY_TICKS == 0) {
            s.ctx.send(new PasteWire.Progress(j.id, j.undo.count - j.undo.cursor, j.undo.count));
        }
    }

    private void progress(Session<S, U> s, Job<S, U> j) {
        if (++j.ticks % PROGRESS_EVERY_TICKS == 0) {
            s.ctx.send(new PasteWire.Progress(j.id, j.handled, j.total));
        }
    }

    /** If the world asks for it, schedules its {@link Target#again()} after {@link #SETTLE_TICKS}. */
    private void ended(Target<S, U> world) {
        // Settling is keyed by world identity, so several pastes ending in one world cause a
        // single again().
        if (world.end()) {
            settling.put(world, SETTLE_TICKS);
        }
    }

    /** Counts down the settling worlds and calls {@link Target#again()} on those whose time is up. */
    private void settle() {
        var it = settling.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // A world set to SETTLE_TICKS reaches 1 after 19 decrements and gets again() on the
            // following tick. A new end() before that resets the wait.
            if (e.getValue() > 1) {
                e.setValue(e.getValue() - 1);
                continue;
            }
            var target = e.getKey();
            it.remove();
            try {
                target.again();
            } catch (RuntimeException ex) {
                log.accept("sending pasted chunks failed: " + ex);
            }
        }
    }

    private void finish(Session<S, U> s, Job<S, U> j) {
        j.chunks.releaseAll(j.world);
        ended(j.world);
        j.finished = true;
        j.pending.clear();
        j.partial.clear();
        j.partialGot.clear();
        j.blockEntities.clear();
        j.heldBytes = 0;
        s.jobs.remove(j);
        // Cancelled and failed jobs that changed blocks stay undoable too. Only the last HISTORY
        // pastes keep their logs.
        if (j.undo.count > 0 && !j.undo.lost) {
            s.history.addLast(j);
            undoable.addLast(j);
            while (s.history.size() > HISTORY) {
                dropUndo(s.history.pollFirst());
            }
        }
        List<String> notes = new ArrayList<>();
        if (!j.unknown.isEmpty()) {
            String list = String.join(", ", j.unknown.subList(0, Math.min(5, j.unknown.size())));
            notes.add("This server doesn't know " + j.unknown.size() + " block type(s) in the schematic, left out: " + list);
        }
        if (j.undo.lost && j.changed > 0) {
            notes.add("This paste is too big for the server to keep for undo; it can't be undone.");
        }
        // fail() sends its own Error after finish, so Done is skipped for any cancelled job.
        if (!j.cancelled) {
            s.ctx.send(new PasteWire.Done(j.id, j.changed, j.skipped, String.join(" ", notes)));
        }
        log.accept("paste " + j.id + (j.cancelled ? " cancelled" : " done") + ": " + j.changed
                + " blocks changed, " + j.skipped + " left alone" + (j.undo.lost ? ", not undoable" : ""));
    }

    /** Stops the paste and tells the player why. */
    private void fail(Session<S, U> s, Job<S, U> j, String why) {
        j.cancelled = true;
        finish(s, j);
        s.ctx.send(new PasteWire.Error(j.id, why));
    }

    /** Drops a player's session, releasing held chunks and undo memory. */
    public void forget(UUID player) {
        Session<S, U> s = sessions.remove(player);
        if (s == null) {
            return;
        }
        // Jobs still running are not in undoable, so here dropUndo only adjusts the global count.
        for (Job<S, U> j : s.jobs) {
            j.chunks.releaseAll(j.world);
            dropUndo(j);
        }
        if (s.undoing != null) {
            s.undoing.chunks.releaseAll(s.undoing.world);
            dropUndo(s.undoing);
        }
        for (Job<S, U> j : s.history) {
            dropUndo(j);
        }
    }

    /** Whether any player has paste work in flight. */
    public boolean busy() {
        return sessions.values().stream().anyMatch(s -> s.undoing != null || s.active() != null);
    }

    /** Undo-memory entries currently held across all players. */
    long undoEntries() {
        return undoEntries;
    }

    private static final class Session<S, U> {
        Context<S, U> ctx;
        /** Pending/active jobs, oldest first; the head is the one being applied. */
        final Deque<Job<S, U>> jobs = new ArrayDeque<>();
        /** Completed pastes, oldest first (undo takes the newest). */
        final Deque<Job<S, U>> history = new ArrayDeque<>();
        Job<S, U> undoing;

        Job<S, U> active() {
            return jobs.peekFirst();
        }

        Job<S, U> find(int id) {
            for (Job<S, U> j : jobs) {
                if (j.id == id) {
                    return j;
                }
            }
            return null;
        }
    }

    /** One queued blocks packet with a resumable cursor. */
    private static final class Section<S> {
        final PasteWire.Blocks blocks;
        final S[] states;
        int cursor;

        Section(PasteWire.Blocks blocks, S[] states) {
            this.blocks = blocks;
            this.states = states;
        }
    }

    /**
     * A job's chunk gate, package-private for testing: holds at most
     * {@link #MAX_CHUNKS} chunks, releasing them when idle or when the job ends.
     */
    static final class Chunks {
        /** chunk key → tick it was last needed; access-ordered so eviction takes the oldest first. */
        private final LinkedHashMap<Long, Integer> held = new LinkedHashMap<>(16, 0.75f, true);

        /** Registers the chunk for this tick and returns whether it is ready to be written. */
        <S, U> boolean need(Target<S, U> world, long key, int now) {
            // containsKey does not count as an access, so only the put below moves a chunk to the
            // newest end.
            if (!held.containsKey(key)) {
                if (held.size() >= MAX_CHUNKS) {
                    var oldest = held.entrySet().iterator().next();
                    // If even the oldest chunk was needed this tick, the gate is
                    // full of live work; wait rather than release it. The caller
                    // treats this answer the same as "not ready".
                    if (oldest.getValue() >= now) {
                        return false;
                    }
                    world.release(chunkX(oldest.getKey()), chunkZ(oldest.getKey()));
                    held.remove(oldest.getKey());
                }
            }
            held.put(key, now);
            return world.ready(chunkX(key), chunkZ(key));
        }

        /** Releases chunks not needed for {@link #IDLE_TICKS} ticks. */
        <S, U> void idle(Target<S, U> world, int now) {
            var it = held.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                // Access order puts the least recently needed chunk first, so the first recent
                // entry ends the scan. For example, at tick 100, a chunk last needed at 59 is
                // released and one needed at 61 stops the loop.
                if (now - e.getValue() < IDLE_TICKS) {
                    break;
                }
                world.release(chunkX(e.getKey()), chunkZ(e.getKey()));
                it.remove();
            }
        }

        <S, U> void releaseAll(Target<S, U> world) {
            for (long key : held.keySet()) {
                world.release(chunkX(key), chunkZ(key));
            }
            held.clear();
        }

        int size() {
            return held.size();
        }
    }

    /**
     * Per-job undo memory. Each changed block's old state is logged in a
     * packed int ({@code palette id << 12 | local position}), newest last.
     * Segments mark where a new section base starts in the log. The undo pass
     * walks entries backwards. Entries go into 64K-entry pages allocated as
     * needed.
     */
    static final class UndoLog<S, U> {
        /** Ids are the upper 20 bits of the recorded entry. */
        private static final int MAX_STATES = 1 << 20;
        final List<S> palette = new ArrayList<>();
        private final Map<S, Integer> ids = new HashMap<>();
        private final List<int[]> pages = new ArrayList<>();
        /** Parallel arrays: segments in log order, with their section base. */
        long[] segBase = new long[64];
        int[] segStart = new int[64];
        int segments;
        /** Replaced block entities by position; first write wins. */
        final Map<Long, U> blockEntities = new HashMap<>();
        int count;
        /** Undo progress: entries before this index are still to be restored. */
        int cursor;
        boolean lost;
        private boolean open;
        private long pendingBase;

        boolean recording() {
            return !lost;
        }

        /** Starts a section; its segment opens with the next recorded entry. */
        void section(int baseX, int baseY, int baseZ) {
            pendingBase = pack(baseX, baseY, baseZ);
            open = true;
        }

        /** Records one displaced block. Returns false if the log is lost or its palette is full. */
        boolean add(int local, S state, long pos, U blockEntity) {
            if (lost) {
                return false;
            }
            if (open) {
                open = false;
                // Consecutive sections with the same base share one segment.
                if (segments == 0 || segBase[segments - 1] != pendingBase) {
                    if (segments == segBase.length) {
                        segBase = Arrays.copyOf(segBase, segments * 2);
                        segStart = Arrays.copyOf(segStart, segments * 2);
                    }
                    segBase[segments] = pendingBase;
                    segStart[segments] = count;
                    segments++;
                }
            }
            Integer id = ids.get(state);
            if (id == null) {
                if (palette.size() >= MAX_STATES) {
                    return false;
                }
                id = palette.size();
                palette.add(state);
                ids.put(state, id);
            }
            // Pages of 65,536 entries are allocated as the log reaches each boundary. At most 16
            // bytes per entry-slot page are wasted on the last page.
            if (count % 65536 == 0) {
                pages.add(new int[65536]);
            }
            // An entry is 12 bits of local position under a 20-bit palette id, filling all 32
            // bits. Ids of 2^19 and up make the int negative. That is why readers must shift with
            // >>>. Entry 70,000 lives on page 1, slot 4464.
            pages.get(count / 65536)[count % 65536] = local | (id << 12);
            if (blockEntity != null) {
                // First write wins, so the block entity kept is the one from before the paste
                // touched the position. Reverse replay then ends on that state.
                blockEntities.putIfAbsent(pos, blockEntity);
            }
            count++;
            return true;
        }

        int entry(int i) {
            return pages.get(i / 65536)[i % 65536];
        }

        /** Highest segment whose start is at or before a log index. */
        int segmentOf(int index) {
            int lo = 0;
            int hi = segments - 1;
            while (lo < hi) {
                // Rounding mid up lets lo = mid always make progress. For example, with starts [0,
                // 40, 90], index 89 falls in segment 1.
                int mid = (lo + hi + 1) >>> 1;
                if (segStart[mid] <= index) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            return lo;
        }

        /** Starts the undo pass: everything recorded is now to be put back. */
        void startUndo() {
            cursor = count;
        }

        /** Drops the log; the paste can no longer be undone. */
        void lose() {
            lost = true;
            pages.clear();
            palette.clear();
            ids.clear();
            blockEntities.clear();
            segBase = new long[0];
            segStart = new int[0];
            segments = 0;
            count = 0;
            cursor = 0;
        }
    }

    /** One in-flight paste. */
    private static final class Job<S, U> {
        final int id;
        final int total;
        final boolean replace;
        final int cap;
        final Target<S, U> world;
        final Map<String, S> parsed = new HashMap<>();
        final List<String> unknown = new ArrayList<>();
        final Deque<Section<S>> pending = new ArrayDeque<>();
        final Map<Long, byte[]> partial = new HashMap<>();
        final Map<Long, Integer> partialGot = new HashMap<>();
        final Map<Long, String> blockEntities = new HashMap<>();
        final Chunks chunks = new Chunks();
        final UndoLog<S, U> undo = new UndoLog<>();
        long heldBytes;
        int received;
        int handled;
        int changed;
        int skipped;
        int ticks;
        boolean ended;
        boolean finished;
        boolean cancelled;

        Job(PasteWire.Begin b, Target<S, U> world, int cap) {
            this.id = b.job();
            this.total = b.totalBlocks();
            this.replace = b.replace();
            this.world = world;
            this.cap = cap;
        }
    }

    /** Packs chunk coordinates into one key: x in the low 32 bits, z in the high 32. */
    public static long chunkKey(int chunkX, int chunkZ) {
        // The masks stop a negative chunk x from sign-extending into z's half. Without them,
        // chunkKey(-1, 5) would set all 64 bits.
        return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    }

    static int chunkX(long key) {
        // The narrowing cast keeps the low 32 bits with their sign, so any value chunkKey packed
        // comes back unchanged.
        return (int) key;
    }

    static int chunkZ(long key) {
        return (int) (key >>> 32);
    }

    /** Packs a position: 26 bits of x, 26 bits of z, 12 bits of y. */
    static long pack(int x, int y, int z) {
        // Bit layout, high to low: x in 26 bits, z in 26 bits, y in the low 12. The range is
        // -33,554,432..33,554,431 for x and z and -2048..2047 for y. Wider values wrap. For
        // example, y = -64 is stored as 4032 and read back as -64.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    static int unpackX(long p) {
        // The signed shift keeps x's sign, so negative coordinates survive.
        return (int) (p >> 38);
    }

    static int unpackY(long p) {
        // Shifting the low 12 bits to the top and back with a signed shift restores y's sign;
        // (4032 << 52) >> 52 is -64.
        return (int) ((p << 52) >> 52);
    }

    static int unpackZ(long p) {
        // Moving z to the top before the signed shift back keeps its sign and drops x.
        return (int) ((p << 26) >> 38);
    }
}
