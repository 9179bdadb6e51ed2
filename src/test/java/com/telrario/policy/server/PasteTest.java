/*
 * Drives buildprint:paste end to end on a Fabric host through a joined client. Messages are
 * encoded with PasteWire and sent on its channel. After ticking, statuses() collects and decodes
 * everything that arrived on the status channel, then clears it. Each test then checks the world
 * and the returned Done, Undone or Error statuses: block writes and skips, block entities, undo,
 * chunk packets to watchers, and the errors each refusal sends.
 */
package com.telrario.policy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.policy.common.PasteWire;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;
import standin.Host;

/** A creative player's client pastes, undoes and cancels through buildprint:paste. */
class PasteTest {
    private static final String OVERWORLD = "minecraft:overworld";
    @TempDir Path dir;
    private Host host;
    private ServerLevel level;

    @BeforeEach void start() throws Exception {
        host = Host.start(Host.Loader.FABRIC, dir);
        level = host.server().overworld();
    }

    private static void send(Client c, PasteWire.ClientMessage... messages) {
        for (PasteWire.ClientMessage m : messages) c.send(PasteWire.CHANNEL, PasteWire.encode(m));
    }

    /**
     * Takes alternating (local, state-index) pairs and places every section at y=64, z=0 from the
     * given base x.
     */
    private static PasteWire.Blocks blocks(int job, int baseX, List<String> palette, int... localThenState) {
        short[] local = new short[localThenState.length / 2];
        short[] state = new short[local.length];
        for (int i = 0; i < local.length; i++) {
            local[i] = (short) localThenState[2 * i];
            state[i] = (short) localThenState[2 * i + 1];
        }
        return new PasteWire.Blocks(job, baseX, 64, 0, palette, local, state);
    }

    /** Every status received, decoded; ticks first so the server can work. */
    private List<PasteWire.Status> statuses(Client c, int ticks) throws Exception {
        host.tick(ticks);
        List<PasteWire.Status> out = new ArrayList<>();
        for (byte[] b : c.received(PasteWire.STATUS_CHANNEL)) out.add(PasteWire.decodeStatus(b));
        c.clearInbox();
        return out;
    }

    @Test void aPasteWritesBlocksAndItsBlockEntityAndUndoPutsThemBack() throws Exception {
        Client ann = host.join("Ann", 0, GameType.CREATIVE, PasteWire.STATUS_CHANNEL);
        level.setBlock(new BlockPos(3, 64, 0), Blocks.BRICKS.defaultBlockState(), 3);
        byte[] chest = "{Items:[{id:\"minecraft:stone\",count:3}]}".getBytes(StandardCharsets.UTF_8);
        // Pairs (0,0) (1,1) (2,2) (3,0): stone at x=0, chest at x=1, the unknown
        // "minecraft:marble" at x=2, stone at x=3. With flags 0, the brick already at x=3 stays.
        // The oak slab entry is never used.
        send(ann, new PasteWire.Begin(1, OVERWORLD, 0, 4),
                blocks(1, 0, List.of("minecraft:stone", "minecraft:chest", "minecraft:marble", "minecraft:oak_slab[type=top]"),
                        0, 0, 1, 1, 2, 2, 3, 0),
                new PasteWire.BlockEntity(1, 1, 64, 0, chest.length, 0, chest),
                new PasteWire.End(1));
        List<PasteWire.Status> got = statuses(ann, 5);
        PasteWire.Done done = (PasteWire.Done) got.get(got.size() - 1);
        assertEquals(1, done.job());
        // 2 changed (stone, chest) and 2 skipped (marble, and the brick spot at x=3).
        assertEquals(2, done.changed());
        assertEquals(2, done.skipped());
        assertTrue(done.note().contains("minecraft:marble"), done.note());
        assertSame(Blocks.STONE, level.getBlockState(new BlockPos(0, 64, 0)).getBlock());
        assertSame(Blocks.BRICKS, level.getBlockState(new BlockPos(3, 64, 0)).getBlock());
        assertEquals("[{id:\"minecraft:stone\",count:3}]", String.valueOf(
                level.getBlockEntity(new BlockPos(1, 64, 0)).saveWithFullMetadata(RegistryAccess.BUILT_IN).get("Items")));

        // Undo with job 0 still undoes job 1 and reports 2 blocks restored.
        send(ann, new PasteWire.Undo(0));
        assertEquals(List.of(new PasteWire.Undone(1, 2)), statuses(ann, 3));
        assertTrue(level.getBlockState(new BlockPos(0, 64, 0)).isAir());
        assertNull(level.getBlockEntity(new BlockPos(1, 64, 0)));
        host.tick(30);
        // Thirty more ticks later the chunk source holds no tickets, so the paste releases every
        // ticket it took.
        assertEquals(0, level.getChunkSource().ticketCount());
    }

    @Test void aPasteIntoALoadedChunkThatIsNotTickingIsSentToWatchers() throws Exception {
        Client ann = host.join("Ann", 0, GameType.CREATIVE, PasteWire.STATUS_CHANNEL);
        // Base x 64 lies in chunk column 4 (64 / 16), a chunk the test expects to be loaded but
        // not ticking.
        send(ann, new PasteWire.Begin(1, OVERWORLD, 0, 1), blocks(1, 64, List.of("minecraft:stone"), 0, 0), new PasteWire.End(1));
        host.tick(30);
        assertSame(Blocks.STONE, level.getBlockState(new BlockPos(64, 64, 0)).getBlock());
        List<ClientboundLevelChunkWithLightPacket> sent = ann.packets(ClientboundLevelChunkWithLightPacket.class);
        // Two full chunk packets follow the paste, and the first is column 4 carrying the new
        // block.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).pos().x == 4 && sent.get(0).blocks().containsKey(new BlockPos(64, 64, 0)));
        send(ann, new PasteWire.Undo(1));
        host.tick(30);
        sent = ann.packets(ClientboundLevelChunkWithLightPacket.class);
        // The undo brings the count to 4, and the newest packet has no block entry.
        assertEquals(4, sent.size());
        assertTrue(sent.get(3).blocks().isEmpty());
    }

    @Test void eachRefusalAnswersItsErrorAndCancelStopsAPasteThatStaysUndoable() throws Exception {
        Client ann = host.join("Ann", 0, GameType.CREATIVE, PasteWire.STATUS_CHANNEL);
        Client bob = host.join("Bob", 0, GameType.SURVIVAL, PasteWire.STATUS_CHANNEL);
        send(bob, new PasteWire.Begin(1, OVERWORLD, 0, 1));
        // A survival player is refused before any block is read.
        assertEquals(List.of(new PasteWire.Error(1, "Paste only works in creative mode.")), statuses(bob, 1));
        send(ann, new PasteWire.Begin(2, "minecraft:the_nether", 0, 1));
        // A Begin naming the nether while Ann is in the overworld is refused with the
        // changed-worlds error.
        assertEquals(List.of(new PasteWire.Error(2, "You changed worlds; paste again from here.")), statuses(ann, 1));
        host.console("vspolicy limit buildprint.paste_max 2");
        send(ann, new PasteWire.Begin(3, OVERWORLD, 0, 3));
        // After the limit command sets buildprint.paste_max to 2, a Begin announcing 3 blocks is
        // refused and the error quotes both numbers.
        assertEquals(List.of(new PasteWire.Error(3, "This server lets one paste change at most 2 blocks; this one has 3."
                + " Paste fewer layers at a time.")), statuses(ann, 1));
        ann.send(PasteWire.CHANNEL, new byte[] {42});
        // A one-byte message that cannot be decoded gets no status at all.
        assertEquals(List.of(), statuses(ann, 1));

        // Job 4 is begun and given two blocks but no End, so it is still running when job 5
        // begins.
        send(ann, new PasteWire.Begin(4, OVERWORLD, 0, 2), blocks(4, 0, List.of("minecraft:stone"), 0, 0, 1, 0));
        host.tick(2);
        send(ann, new PasteWire.Begin(5, OVERWORLD, 0, 1));
        assertEquals(List.of(new PasteWire.Error(5, "A paste is still running. Wait for it to finish, or cancel it.")),
                statuses(ann, 0).stream().filter(s -> s instanceof PasteWire.Error).toList());
        send(ann, new PasteWire.Cancel(4), new PasteWire.Undo(4));
        // Cancel followed at once by Undo still restores job 4's two blocks, so a cancelled paste
        // stays undoable.
        assertEquals(List.of(new PasteWire.Undone(4, 2)), statuses(ann, 3));
        assertTrue(level.getBlockState(new BlockPos(1, 64, 0)).isAir());

        host.console("vspolicy disable paste");
        send(ann, new PasteWire.Begin(6, OVERWORLD, 0, 1));
        // With paste disabled from the console, Begin is refused with the turned-off error.
        assertEquals(List.of(new PasteWire.Error(6, "Paste is turned off on this server.")), statuses(ann, 1));
    }
}
