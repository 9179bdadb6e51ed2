package com.telrario.policy.server;

import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.PlaceHint;
import com.telrario.policy.common.PlaceHintWire;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Applies the part of a placed block's state that the placement itself cannot tell,
 * such as which half of a slab, from a hint the player's client sent for that spot.
 * A hint is honoured once, only at the position it names, only for the same block,
 * and only while it is fresh; a state that could not survive there is not applied.
 */
public final class ServerPlaceHint {
    /** Ticks a hint stays usable after it arrives. */
    static final int LIFETIME = 40;

    /**
     * tick is the server tick count when the hint arrived.
     */
    private record Live(BlockPos pos, String block, Map<String, String> properties, int tick) {}
    /**
     * One hint per player, so a newer hint replaces an unused older one.
     */
    private static final Map<UUID, Live> HINTS = new ConcurrentHashMap<>();
    private static final Set<UUID> WARNED = ConcurrentHashMap.newKeySet();

    private ServerPlaceHint() {}

    /** A hint arrived; malformed ones are dropped with a warning once per player. */
    public static void receive(ServerPlayer player, byte[] data) {
        PlaceHintWire.Hint hint;
        try {
            hint = PlaceHintWire.decode(data);
        } catch (IOException e) {
            // Only the first malformed hint is logged; forget resets this.
            if (WARNED.add(player.getUUID()))
                PolicyServer.LOG.warn("TelraRio Policy: ignoring a malformed placement hint from {}: {}",
                        player.getName().getString(), e.getMessage());
            return;
        }
        // Policy is checked here and again when the hint is applied.
        if (!allowed()) return;
        PlaceHint.State state = PlaceHint.parse(hint.state());
        HINTS.put(player.getUUID(), new Live(new BlockPos(hint.x(), hint.y(), hint.z()),
                state.id(), state.properties(), player.level().getServer().getTickCount()));
    }

    public static void forget(UUID player) { HINTS.remove(player); WARNED.remove(player); }

    /**
     * The state to place for one block placement: vanilla's state with the hinted
     * properties merged in by {@link PlaceHint#merge}.
     */
    public static BlockState apply(BlockPlaceContext ctx, BlockState placed) {
        if (placed == null || !(ctx.getPlayer() instanceof ServerPlayer player)) return placed;
        Live hint = HINTS.get(player.getUUID());
        BlockPos pos = ctx.getClickedPos();
        // A placement elsewhere leaves the hint in place for its own position.
        if (hint == null || !hint.pos().equals(pos)) return placed;
        // The two-argument remove only takes out this exact hint, so a newer one that arrived
        // meanwhile survives.
        HINTS.remove(player.getUUID(), hint); // one block per hint
        // The hint is already spent even when refused here. For example, a hint that arrived at
        // tick 100 still works at tick 140 but not at 141.
        if (player.level().getServer().getTickCount() - hint.tick() > LIFETIME) return placed;
        if (!allowed()) return placed; // policy may have changed since the hint
        // The hinted block id must equal the placed block's registry key exactly.
        if (!BuiltInRegistries.BLOCK.getKey(placed.getBlock()).toString().equals(hint.block())) return placed;
        Map<String, String> now = new LinkedHashMap<>();
        // Current property values as their string names, in the block's own property order.
        for (Property<?> p : placed.getProperties()) now.put(p.getName(), name(placed, p));
        Map<String, String> merged = PlaceHint.merge(now, hint.properties(),
                placed.getBlock() instanceof SlabBlock);
        BlockState out = placed;
        for (Property<?> p : placed.getProperties()) {
            String want = merged.get(p.getName());
            // Only properties whose wanted value differs are changed; an unknown value name leaves
            // the state as it is.
            if (want != null && !want.equals(now.get(p.getName()))) out = with(out, p, want);
        }
        // If nothing changed, or the merged state cannot survive at this position, the state
        // vanilla chose is kept.
        return out != placed && out.canSurvive(ctx.getLevel(), pos) ? out : placed;
    }

    /** Whether placement hints are enabled by the current policy. */
    private static boolean allowed() {
        return PolicyServer.policy().allows(Catalog.BUILDPRINT, Catalog.BUILDPRINT_PLACEMENT_HINTS);
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
    }
}
