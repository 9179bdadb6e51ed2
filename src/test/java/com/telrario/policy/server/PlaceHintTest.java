/*
 * Checks that a placement hint sent on PlaceHintWire's channel shapes the next matching placement
 * on a NeoForge host. placed() clears the spot to air, has the client place the item against a
 * face, and returns the resulting state string. A hint takes effect only for the same spot and
 * block, in a state that placement can produce, and it is used once. It stops working after some
 * ticks, when placement rules reject its state, or when buildprint.placement_hints is disabled.
 */
package com.telrario.policy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrario.policy.common.PlaceHintWire;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;
import standin.Host;

/** A hint from the client decides what the placement mixins leave open. */
class PlaceHintTest {
    @TempDir Path dir;

    /**
     * Clearing first means each call places into air, so the result reflects only the hint and the
     * clicked face.
     */
    private static String placed(Client c, Item item, BlockPos pos, Direction face) {
        c.player().level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        c.place(item, pos, face);
        return c.player().level().getBlockState(pos).toString();
    }

    private static void hint(Client c, BlockPos pos, String state) {
        c.send(PlaceHintWire.CHANNEL, PlaceHintWire.encode(new PlaceHintWire.Hint(pos.getX(), pos.getY(), pos.getZ(), state)));
    }

    @Test void aFreshHintForTheSameBlockAndSpotSetsTheStateOnce() throws Exception {
        Host host = Host.start(Host.Loader.NEOFORGE, dir);
        Client ann = host.join("Ann", 0, GameType.CREATIVE);
        BlockPos at = new BlockPos(0, 65, 0);
        String top = "minecraft:oak_slab[type=top,waterlogged=false]";
        String bottom = "minecraft:oak_slab[type=bottom,waterlogged=false]";
        // The hint names only type; the placed state string also shows waterlogged=false.
        hint(ann, at, "minecraft:oak_slab[type=top]");
        assertEquals(top, placed(ann, Items.OAK_SLAB, at, Direction.UP));
        // The hint is used by the first placement; the second, with no hint left, gives the plain
        // bottom slab.
        assertEquals(bottom, placed(ann, Items.OAK_SLAB, at, Direction.UP));
        hint(ann, at.relative(Direction.EAST), "minecraft:oak_slab[type=top]");
        // A hint for the spot east of at does not affect a placement at at.
        assertEquals(bottom, placed(ann, Items.OAK_SLAB, at, Direction.UP));
        hint(ann, at, "minecraft:oak_stairs[half=top]");
        // A stairs hint does not change a slab placement, and neither does the double-slab hint
        // after it.
        assertEquals(bottom, placed(ann, Items.OAK_SLAB, at, Direction.UP));
        hint(ann, at, "minecraft:oak_slab[type=double]");
        assertEquals(bottom, placed(ann, Items.OAK_SLAB, at, Direction.UP));
        hint(ann, at, "minecraft:oak_slab[type=top]");
        // A hint followed by 41 ticks no longer applies.
        host.tick(41);
        assertEquals(bottom, placed(ann, Items.OAK_SLAB, at, Direction.UP));

        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(log, true));
        try {
            ann.send(PlaceHintWire.CHANNEL, new byte[] {1, 0});
            ann.send(PlaceHintWire.CHANNEL, new byte[] {2});
        } finally {
            System.setErr(err);
        }
        // Two malformed hints, sent while stderr is captured, produce exactly one "malformed
        // placement hint from Ann" line.
        assertEquals(1, log.toString().split("malformed placement hint from Ann", -1).length - 1);
        ServerLevel level = ann.player().level();
        BlockPos torch = new BlockPos(5, 64, 5);
        level.setBlock(torch.relative(Direction.SOUTH), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(torch.relative(Direction.WEST), Blocks.STONE.defaultBlockState(), 3);
        // Stone sits south and west of the torch spot. facing=east rests the torch against the
        // west stone, so the hint is applied although the click was on the north face.
        hint(ann, torch, "minecraft:wall_torch[facing=east]");
        assertEquals("minecraft:wall_torch[facing=east]", placed(ann, Items.TORCH, torch, Direction.NORTH));
        hint(ann, torch, "minecraft:wall_torch[facing=west]");
        // facing=west would need support on the east side, where there is none, so the placement
        // falls back to facing north against the south stone.
        assertEquals("minecraft:wall_torch[facing=north]", placed(ann, Items.TORCH, torch, Direction.NORTH));

        host.console("vspolicy disable buildprint.placement_hints");
        hint(ann, at, "minecraft:oak_slab[type=top]");
        // Once hints are disabled, the same top-slab hint leaves a bottom slab.
        assertEquals(bottom, placed(ann, Items.OAK_SLAB, at, Direction.UP));
    }
}
