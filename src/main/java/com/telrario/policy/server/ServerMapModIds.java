package com.telrario.policy.server;

import com.telrario.policy.common.MapModIds;
import com.telrario.policy.common.WorldWire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells map mods which world they are in, using this world's own id.
 *
 * <p>Xaero's mods get the id pushed on their channels; the worldinfo channel answers
 * a question the client sends. Both are gated on {@code map_mod_ids}, and nothing is
 * sent while this world's id isn't known. The wire work lives in {@code common.MapModIds};
 * this class is the server-side glue around it.
 */
public final class ServerMapModIds {
    /**
     * Rebuilt by each init; holds only the Xaero channels that no loaded map mod owns.
     */
    private static final List<CustomPacketPayload.Type<PolicyPayload>> XAERO = new ArrayList<>();
    private static CustomPacketPayload.Type<PolicyPayload> worldInfo;

    /** This world's id and name; null while they aren't known. */
    private static volatile WorldWire.World world;

    private ServerMapModIds() {}

    /**
     * Sets up the payload types, leaving out every channel a loaded map mod already owns.
     */
    static void init(Predicate<String> loaded) {
        // Cleared first so that a second init does not register the same channel twice.
        XAERO.clear();
        // If either of these mods is loaded, xaerominimap:main is left out.
        if (!loaded.test("xaerominimap") && !loaded.test("xaerobetterpvp"))
            xaero(MapModIds.XAERO_MINIMAP);
        if (!loaded.test("xaeroworldmap")) xaero(MapModIds.XAERO_WORLDMAP);
        // JourneyMap and VoxelMap both use worldinfo:world_id; with either present we
        // don't register it
        worldInfo = (loaded.test("journeymap") || loaded.test("voxelmap"))
                ? null : new CustomPacketPayload.Type<>(Identifier.parse(MapModIds.WORLD_INFO));
    }

    /** Every Xaero channel that was registered. */
    public static List<CustomPacketPayload.Type<PolicyPayload>> xaero() { return XAERO; }

    /** The worldinfo answer's channel, null when JourneyMap or VoxelMap is loaded. */
    public static CustomPacketPayload.Type<PolicyPayload> worldInfo() { return worldInfo; }

    /** Sets this world's id and name; null clears them. */
    static void world(WorldWire.World w) { world = w; }

    private static void xaero(String channel) {
        XAERO.add(new CustomPacketPayload.Type<>(Identifier.parse(channel)));
    }

    /**
     * The dimension's world id, or null when this world's id isn't known or the
     * feature is turned off.
     */
    private static Integer id(ServerPlayer player) {
        // Read the volatile field once, so the null check and the use below see the same
        // world.
        WorldWire.World w = world;
        // The policy is checked on every call, so turning map_mod_ids off takes effect on the next
        // send without another init.
        if (w == null || !PolicyServer.policy().mapModIds()) return null;
        // The id depends on both the world's id and the player's current dimension.
        return MapModIds.id(w.id(), player.level().dimension().identifier().toString());
    }

    /** Sends the id on every Xaero channel the player can receive. */
    public static void sendXaero(ServerPlayer player) {
        Integer id = id(player);
        if (id == null) return;
        byte[] data = MapModIds.xaero(id);
        // Only channels the player's client can receive get a packet. Other channels are skipped
        // silently.
        for (var type : XAERO)
            if (PolicyServer.net().canSend(player, type))
                PolicyServer.net().send(player, new PolicyPayload(type, data));
    }

    /** Sends the id on every Xaero channel among the given ones, through the given sender. */
    static void sendXaero(ServerPlayer player, Collection<Identifier> channels, Consumer<CustomPacketPayload> send) {
        Integer id = id(player);
        if (id == null) return;
        byte[] data = MapModIds.xaero(id);
        // Membership in the given channels takes the place of the canSend check used by the public
        // overload.
        for (var type : XAERO)
            if (channels.contains(type.id()))
                send.accept(new PolicyPayload(type, data));
    }

    /** A question came in: answer it with our id, if there is one to give. */
    public static void answer(ServerPlayer player, byte[] data) {
        MapModIds.Question q = MapModIds.question(data);
        Integer id = id(player);
        // If the question is unreadable, there is no id, or the channel cannot be sent, no reply
        // goes out at all.
        if (q == null || id == null || !PolicyServer.net().canSend(player, worldInfo)) return;
        PolicyServer.net().send(player, new PolicyPayload(worldInfo, MapModIds.answer(q, id)));
    }
}
