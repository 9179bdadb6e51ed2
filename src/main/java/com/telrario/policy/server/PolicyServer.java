package com.telrario.policy.server;

import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.ModRules;
import com.telrario.policy.common.Policy;
import com.telrario.policy.common.PolicyWire;
import com.telrario.policy.common.WorldWire;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server side of the policy: the loaded rules, and sending them and this world's id to the
 * clients that registered for them.
 */
public final class PolicyServer {

    public static final Logger LOG = LoggerFactory.getLogger("telrario-policy");

    /** What the loader provides for sending packets. */
    public interface Net {
        /** True if this client can receive payloads of this type. */
        boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type);

        void send(ServerPlayer player, CustomPacketPayload payload);
    }

    /**
     * net and store are null until init. policy starts as an empty Policy, so policy() has
     * something to return before then.
     */
    private static Net net;
    private static PolicyStore store;
    private static Policy policy = new Policy();

    /** This world, as one packet, kept so a client that joins mid-session is still told. */
    private static volatile byte[] world;

    private PolicyServer() {}

    /**
     * Must run before anything that sends, saves or loads. loaded is handed to ServerMapModIds.
     */
    public static void init(Net loaderNet, Path configDir, Predicate<String> loaded) {
        net = loaderNet;
        // The second path is the old file name. load() migrates it when only that file exists.
        store = new PolicyStore(
                configDir.resolve("telrario-policy.json"),
                configDir.resolve("buildprint-policy.json"), LOG);
        policy = store.load();
        ServerMapModIds.init(loaded);
    }

    /** The loader's network access, for the invite packets. */
    public static Net net() {
        return net;
    }

    /** Loads this world's id and name from the save folder and keeps them encoded for clients. */
    public static void started(MinecraftServer server) {
        // On failure world keeps its previous value, null at first, and the world packet is
        // skipped wherever world is null.
        try {
            WorldWire.World w = WorldWire.load(server.getWorldPath(LevelResource.ROOT));
            world = WorldWire.encode(w);
            ServerMapModIds.world(w);
            LOG.info("This world is {}{}",
                    w.id(), w.name().isEmpty() ? "" : " (" + w.name() + ")");
        } catch (IOException e) {
            LOG.warn("Couldn't read or write {}: {}", WorldWire.FILE, e.toString());
        }
    }

    public static Policy policy() {
        return policy;
    }

    static PolicyStore store() {
        return store;
    }

    /**
     * Saves before broadcasting. The result counts players sent any mod's rules; the world packet
     * isn't counted.
     */
    public static int saveAndBroadcast(MinecraftServer server) {
        store.save(policy);
        return broadcast(server);
    }

    public static int reload(MinecraftServer server) {
        // There is no explicit save here, but store.load() writes the file back after a good read.
        policy = store.load();
        return broadcast(server);
    }

    /** Does this player have the mod that owns this channel? */
    public static boolean runs(ServerPlayer player, ModRules mod) {
        return net.canSend(player, PolicyPayload.type(mod));
    }

    /** How many of the current players run this mod. */
    public static int running(MinecraftServer server, ModRules mod) {
        return (int) server.getPlayerList().getPlayers().stream()
                .filter(p -> runs(p, mod))
                .count();
    }

    /**
     * Every online player is tried. Only those who run at least one mod add to the count.
     */
    private static int broadcast(MinecraftServer server) {
        int sent = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (sendTo(player)) sent++;
        }
        return sent;
    }

    /** Sends one player the rules of every mod they run, and the world id. Returns whether any rules went. */
    public static boolean sendTo(ServerPlayer player) {
        boolean any = false;
        // |= rather than ||, so every mod is still sent after the first one that succeeds.
        for (ModRules mod : Catalog.ALL) any |= sendTo(player, mod);
        sendWorld(player);
        return any;
    }

    /** Sends this world's id, if it is known and this player registered its channel. */
    public static void sendWorld(ServerPlayer player) {
        // Reads the volatile field once, so the null check and the send use the same array.
        byte[] w = world;
        if (w != null && net.canSend(player, PolicyPayload.WORLD)) {
            net.send(player, new PolicyPayload(PolicyPayload.WORLD, w));
        }
    }

    /**
     * Answers the given registered channels: each mod's rules, the world id, and the map mod ids.
     */
    public static void sendOnRegister(ServerPlayer player, Collection<Identifier> channels,
            Consumer<CustomPacketPayload> send) {
        // Rules are encoded from the current policy on each call, so a late registration gets what
        // is in force now.
        for (ModRules mod : Catalog.ALL) {
            CustomPacketPayload.Type<PolicyPayload> type = PolicyPayload.type(mod);
            if (channels.contains(type.id())) {
                send.accept(new PolicyPayload(type, PolicyWire.encode(mod, policy)));
            }
        }
        byte[] w = world;
        if (w != null && channels.contains(PolicyPayload.WORLD.id())) {
            send.accept(new PolicyPayload(PolicyPayload.WORLD, w));
        }
        ServerMapModIds.sendXaero(player, channels, send);
    }

    /** The channels already answered, per player, so each is answered only once. */
    private static final Map<UUID, Set<Identifier>> ANSWERED = new ConcurrentHashMap<>();

    /** Answers the channels this player can receive and has not been answered on yet. */
    public static void sendNewlyNamed(ServerPlayer player) {
        // One set per player, made on first use and dropped by forget.
        Set<Identifier> answered = ANSWERED.computeIfAbsent(player.getUUID(),
                k -> new HashSet<>());
        List<Identifier> named = new ArrayList<>();
        for (ModRules mod : Catalog.ALL) {
            CustomPacketPayload.Type<PolicyPayload> type = PolicyPayload.type(mod);
            if (!answered.contains(type.id()) && net.canSend(player, type)) named.add(type.id());
        }
        if (!answered.contains(PolicyPayload.WORLD.id()) && net.canSend(player, PolicyPayload.WORLD)) {
            named.add(PolicyPayload.WORLD.id());
        }
        if (named.isEmpty()) return;
        // Marked before sending, so each channel is answered once per connection. Later rule
        // changes reach the player through broadcast, not here.
        answered.addAll(named);
        sendOnRegister(player, named, payload -> net.send(player, payload));
    }

    /** Called when a player leaves. */
    public static void forget(UUID player) {
        // Without this the set would outlive the connection, and a rejoining player would be
        // answered on no channel.
        ANSWERED.remove(player);
    }

    /** Sends, if this player runs the mod. Returns whether it did. */
    public static boolean sendTo(ServerPlayer player, ModRules mod) {
        if (!runs(player, mod)) return false;
        net.send(player, new PolicyPayload(PolicyPayload.type(mod), PolicyWire.encode(mod, policy)));
        return true;
    }
}
