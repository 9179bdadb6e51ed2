/*
 * Checks PasteEngine on its own, with no game server: the world is two maps keyed by [x, y, z],
 * and every status the engine sends is appended to a list. Each test drives the engine only
 * through handle() with wire messages and through tick(), then checks the last status and the map
 * contents. The tests cover three things: how many pastes stay undoable, per player and under a
 * shared block budget; how block entity data sent in parts is put together; and how a section
 * waiting on an unready chunk is placed and undone.
 */
package com.telrario.policy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The engine's undo memory and block entity rules, over a world kept in a map. */
class PasteEngineTest {
    /**
     * World blocks by [x, y, z]; a missing key reads as "air" through state(), so after an undo a
     * restored spot holds the literal "air".
     */
    private final Map<List<Integer>, String> blocks = new HashMap<>();
    private final Map<List<Integer>, String> entities = new HashMap<>();
    /**
     * Every status sent through ctx, oldest first; last() reads the newest.
     */
    private final List<PasteWire.Status> sent = new ArrayList<>();
    /**
     * Only chunk column 6 can be held back: ready() reports every other column as ready whatever
     * this flag says.
     */
    private boolean chunkSixReady = true;

    /**
     * Any spec starting with "bad" parses to null, so the engine treats it as an unknown block
     * type. set() reports a change only when the previous value differs, and restore() removes the
     * entity key when given null rather than storing null.
     */
    private final PasteEngine.Target<String, String> world = new PasteEngine.Target<>() {
        @Override public String parse(String spec) { return spec.startsWith("bad") ? null : spec; }
        @Override public boolean ready(int chunkX, int chunkZ) { return chunkX != 6 || chunkSixReady; }
        @Override public boolean isEmpty(int x, int y, int z) { return state(x, y, z).equals("air"); }
        @Override public String state(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), "air"); }
        @Override public String blockEntity(int x, int y, int z) { return entities.get(List.of(x, y, z)); }
        @Override public boolean set(int x, int y, int z, String state) { return !state.equals(blocks.put(List.of(x, y, z), state)); }
        @Override public void setBlockEntity(int x, int y, int z, String snbt) { entities.put(List.of(x, y, z), snbt); }
        @Override public void restore(int x, int y, int z, String state, String entity) {
            blocks.put(List.of(x, y, z), state);
            if (entity == null) entities.remove(List.of(x, y, z));
            else entities.put(List.of(x, y, z), entity);
        }
    };

    /**
     * A maxBlocks of 0 still lets the 112-block paste below run, so it sets no cap in these tests;
     * every status is recorded in sent.
     */
    private final PasteEngine.Context<String, String> ctx = new PasteEngine.Context<>() {
        @Override public String refusal() { return null; }
        @Override public String dimension() { return "d"; }
        @Override public PasteEngine.Target<String, String> world() { return world; }
        @Override public int maxBlocks() { return 0; }
        @Override public void send(PasteWire.Status status) { sent.add(status); }
    };

    /** One paste of n stone blocks along x from baseX, run to its end. */
    private void paste(PasteEngine<String, String> engine, UUID who, int job, int baseX, int n) {
        // Local indices 0..n-1 with every state index 0, so every block takes the single palette
        // entry "stone" + job, and each paste leaves its own mark.
        short[] local = new short[n];
        for (int i = 0; i < n; i++) local[i] = (short) i;
        engine.handle(who, new PasteWire.Begin(job, "d", PasteWire.FLAG_REPLACE, n), ctx);
        engine.handle(who, new PasteWire.Blocks(job, baseX, 0, 0, List.of("stone" + job), local, new short[n]), ctx);
        engine.handle(who, new PasteWire.End(job), ctx);
        // One large tick is enough to finish a paste of this size, so the helper returns with the
        // paste done.
        engine.tick(1_000_000_000L);
    }

    private PasteWire.Status last() { return sent.get(sent.size() - 1); }

    /**
     * Six one-block pastes all hit (0,0,0), and job 1 has dropped out of undo memory. Undoing job
     * 2 restores what job 2 found there, "stone1", even though jobs 3 to 6 wrote over that spot
     * later.
     */
    @Test void onlyTheLastFivePastesStayUndoable() {
        PasteEngine<String, String> engine = new PasteEngine<>(s -> { });
        UUID ann = UUID.randomUUID();
        for (int job = 1; job <= 6; job++) paste(engine, ann, job, 0, 1);
        engine.handle(ann, new PasteWire.Undo(1), ctx);
        assertEquals(new PasteWire.Error(1, "There's no paste of yours left to undo on this server."), last());
        engine.handle(ann, new PasteWire.Undo(2), ctx);
        engine.tick(1_000_000_000L);
        assertEquals(new PasteWire.Undone(2, 1), last());
        assertEquals("stone1", blocks.get(List.of(0, 0, 0)));
    }

    /**
     * Budget of 4 blocks: Ann's 3 plus Bob's 2 makes 5, so Ann's older job 1 goes. Her 5-block job
     * 3 cannot fit even alone, but Bob's job 2 is still dropped before the engine reports Done
     * with the too-big note.
     */
    @Test void theUndoBudgetDropsTheOldestPastesOfAnyPlayerBeforeSayingAPasteIsTooBig() {
        PasteEngine<String, String> engine = new PasteEngine<>(s -> { }, 4);
        UUID ann = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        paste(engine, ann, 1, 0, 3);
        paste(engine, bob, 2, 16, 2);
        engine.handle(ann, new PasteWire.Undo(1), ctx);
        assertEquals(new PasteWire.Error(1, "There's no paste of yours left to undo on this server."), last());
        paste(engine, ann, 3, 32, 5);
        assertEquals(new PasteWire.Done(3, 5, 0, "This paste is too big for the server to keep for undo; it can't be undone."), last());
        engine.handle(bob, new PasteWire.Undo(2), ctx);
        assertEquals(new PasteWire.Error(2, "There's no paste of yours left to undo on this server."), last());
    }

    @Test void blockEntityPartsAreJoinedAndOnesPastTheirLengthAreDropped() {
        PasteEngine<String, String> engine = new PasteEngine<>(s -> { });
        UUID ann = UUID.randomUUID();
        byte[] data = "{Items:[]}".getBytes(StandardCharsets.UTF_8);
        engine.handle(ann, new PasteWire.Begin(1, "d", 0, 2), ctx);
        // The second part (offset 4) arrives before the first (offset 0). Together they rebuild
        // the 10 bytes of "{Items:[]}" at (0,0,0).
        engine.handle(ann, new PasteWire.BlockEntity(1, 0, 0, 0, data.length, 4, java.util.Arrays.copyOfRange(data, 4, data.length)), ctx);
        engine.handle(ann, new PasteWire.BlockEntity(1, 0, 0, 0, data.length, 0, java.util.Arrays.copyOf(data, 4)), ctx);
        // A declared length of 3 with two bytes at offset 2 runs to byte 4, past the end, so no
        // entity appears at (1,0,0) even though a chest is placed there.
        engine.handle(ann, new PasteWire.BlockEntity(1, 1, 0, 0, 3, 2, new byte[] {1, 2}), ctx);
        engine.handle(ann, new PasteWire.Blocks(1, 0, 0, 0, List.of("chest"), new short[] {0, 1}, new short[2]), ctx);
        engine.handle(ann, new PasteWire.End(1), ctx);
        engine.tick(1_000_000_000L);
        assertEquals(Map.of(List.of(0, 0, 0), "{Items:[]}"), entities);
        engine.handle(ann, new PasteWire.Undo(1), ctx);
        engine.tick(1_000_000_000L);
        // Undo passes null as the prior entity of both chest spots, and restore() removes them,
        // leaving no entities.
        assertEquals(Map.of(), entities);
    }

    @Test void aSectionResumedAfterAnotherIsUndoneInPlaceAndUnknownBlocksAreNamedOnce() {
        PasteEngine<String, String> engine = new PasteEngine<>(s -> { });
        UUID ann = UUID.randomUUID();
        short[] local = new short[100];
        for (int i = 0; i < local.length; i++) local[i] = (short) i;
        chunkSixReady = false;
        engine.handle(ann, new PasteWire.Begin(1, "d", 0, 112), ctx);
        // Base x 100 lies in chunk column 6 (100 / 16 = 6), which is not ready yet, so this
        // section waits while the later ones run first. "bad" is in its palette, but every state
        // index is 0, so only "a" is placed.
        engine.handle(ann, new PasteWire.Blocks(1, 100, 0, 0, List.of("a", "bad"), java.util.Arrays.copyOf(local, 10), new short[10]), ctx);
        engine.handle(ann, new PasteWire.Blocks(1, 0, 0, 0, List.of("b"), local, new short[100]), ctx);
        // Both blocks here use the unknown "bad", giving the 2 skipped; the note names "bad" once
        // although it appears in two palettes.
        engine.handle(ann, new PasteWire.Blocks(1, 32, 0, 0, List.of("bad"), new short[] {0, 1}, new short[2]), ctx);
        engine.handle(ann, new PasteWire.End(1), ctx);
        // A one-unit tick while column 6 is unready; the deferred section is placed only after the
        // flag flips and the next large tick runs.
        engine.tick(1);
        chunkSixReady = true;
        engine.tick(1_000_000_000L);
        // 110 changed = 100 "b" blocks + 10 "a" blocks from the deferred section.
        assertEquals(new PasteWire.Done(1, 110, 2, "This server doesn't know 1 block type(s) in the schematic, left out: bad"), last());
        engine.handle(ann, new PasteWire.Undo(1), ctx);
        engine.tick(1_000_000_000L);
        assertEquals(new PasteWire.Undone(1, 110), last());
        // Every changed spot was restored to "air" and no "bad" spot was ever written, so "air" is
        // the only value left.
        assertEquals(List.of("air"), blocks.values().stream().distinct().toList());
    }
}
