package com.telrario.policy.server;

import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.InviteGate;
import com.telrario.policy.common.InviteWire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps everyone running this mod's copy of the list, and carries an invitation to the one it names.
 */
public final class ServerInvites {

    /** Decides which invitations are passed on. */
    private static final InviteGate GATE = new InviteGate();

    /** The last list each player was sent, so an unchanged list isn't sent again. */
    private static final Map<UUID, byte[]> SENT = new ConcurrentHashMap<>();

    private ServerInvites() {}

    /**
     * From a client. Every rejection is silent, and the sender gets no reply.
     */
    public static void receive(ServerPlayer from, byte[] data) {
        if (!allowed()) return;
        InviteWire.Invite invite;
        // A packet that doesn't decode is dropped without a log line.
        try { invite = InviteWire.decodeInvite(data); } catch (IOException e) { return; }

        // The one player, looked up by id on this server; someone else, absent or not listening gets nothing.
        MinecraftServer server = from.level().getServer();
        ServerPlayer to = server.getPlayerList().getPlayer(invite.to());
        // to == from stops a player inviting themselves.
        if (to == null || to == from || !listens(to)) return;
        // Wall time, not the game's tick.
        if (!GATE.pass(from.getUUID(), to.getUUID(), invite.code(), System.currentTimeMillis())) return;

        // The sender's id and name come from the connection, not from the packet.
        PolicyServer.net().send(to, new InvitePayloads.Invited(InviteWire.encode(new InviteWire.Invited(
                from.getUUID(), from.getName().getString(), invite.code(), invite.title()))));
    }

    /** Roughly once a second: cheap, and a new joiner is on everyone's menu within that. */
    public static void tick(MinecraftServer server) {
        // At 20 ticks a second this runs on every 20th tick.
        if (server.getTickCount() % 20 != 0) return;

        List<ServerPlayer> listening = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (listens(p)) listening.add(p);

        // Sorted by name, so the same players give the same list.
        listening.sort(Comparator.comparing(p -> p.getName().getString(), String.CASE_INSENSITIVE_ORDER));

        // Read once per pass, so every list in one pass follows the same rule. When invites are
        // off, each player gets an empty list.
        boolean allowed = allowed();
        for (ServerPlayer to : listening) {
            List<InviteWire.Player> others = new ArrayList<>();
            if (allowed) {
                for (ServerPlayer p : listening) {
                    if (p != to) others.add(new InviteWire.Player(p.getUUID(), p.getName().getString()));
                }
            }
            byte[] list = InviteWire.encodeList(others);
            // put returns the previous list, null the first time. null never equals a list, so a
            // player's first list always goes out.
            byte[] before = SENT.put(to.getUUID(), list);
            if (!Arrays.equals(before, list)) {
                PolicyServer.net().send(to, new InvitePayloads.PlayerList(list));
            }
        }
    }

    /** Called on disconnect. */
    public static void forget(UUID player) {
        // Also clears the gate's state for this player.
        SENT.remove(player);
        GATE.forget(player);
    }

    /** True if the player can receive both invite payloads. */
    private static boolean listens(ServerPlayer player) {
        // A player who registered only one of the two channels gets neither the list nor
        // invitations.
        return PolicyServer.net().canSend(player, InvitePayloads.PlayerList.TYPE)
                && PolicyServer.net().canSend(player, InvitePayloads.Invited.TYPE);
    }

    /** A live read: flipping the rule on the chest takes effect without a restart. */
    private static boolean allowed() {
        return PolicyServer.policy().allows(Catalog.BUILDPRINT, Catalog.BUILDPRINT_INVITES);
    }
}
