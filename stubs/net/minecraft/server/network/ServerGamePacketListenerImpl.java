// Stand-in for Minecraft's ServerGamePacketListenerImpl (the game is not rebuilt): one player's connection; what is sent lands in the client's inbox.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    /** A payload as it crossed the wire: its channel and its encoded bytes. */
    public record Sent(Identifier channel, byte[] data) {}

    public ServerPlayer player;
    private final Encoder encoder;
    /** The channels the client has named, and so can receive. */
    public final Set<Identifier> channels = new HashSet<>();
    /** Everything sent to the client: {@link Sent} payloads and the game's own packets. */
    public final List<Object> inbox = new ArrayList<>();
    public final List<Component> chat = new ArrayList<>();

    /** Encodes a payload with the codec registered for it, and refuses an unregistered type. */
    public interface Encoder {
        byte[] encode(CustomPacketPayload payload);
    }

    public ServerGamePacketListenerImpl(ServerPlayer player, Encoder encoder) {
        this.player = player;
        this.encoder = encoder;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }

    public void send(CustomPacketPayload payload) {
        inbox.add(new Sent(payload.type().id(), encoder.encode(payload)));
    }

    public void send(Packet<?> packet) { inbox.add(packet); }

    public void chat(Component message) { chat.add(message); }
}
