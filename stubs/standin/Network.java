// Part of the stand-in host: the payload types both loaders register, their codecs per direction, and the handlers.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** As the loaders do: a type registered twice in one direction throws, and so does sending an unregistered one. */
public final class Network {
    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> toClient = new HashMap<>();
    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> toServer = new HashMap<>();
    private final Map<Identifier, BiConsumer<Object, ServerPlayer>> handlers = new HashMap<>();

    /** The running server's network. */
    public static Network current() { return Host.current().network(); }

    public <T extends CustomPacketPayload> void register(boolean clientbound, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = clientbound ? toClient : toServer;
        if (codecs.putIfAbsent(type.id(), codec) != null)
            throw new IllegalArgumentException((clientbound ? "clientbound" : "serverbound") + " type " + type.id() + " is already registered");
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type, BiConsumer<T, ServerPlayer> handler) {
        if (!toServer.containsKey(type.id())) throw new IllegalArgumentException("serverbound type " + type.id() + " isn't registered");
        handlers.put(type.id(), (BiConsumer<Object, ServerPlayer>) (BiConsumer<?, ServerPlayer>) handler);
    }

    /** A payload the server sends, as the bytes its registered codec writes. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) toClient.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("clientbound type " + payload.type().id() + " isn't registered");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    /** Bytes a client sent on a channel: decoded with the registered codec and handed to its handler; unknown channels are dropped. */
    public void deliver(ServerPlayer from, Identifier channel, byte[] data) {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = toServer.get(channel);
        BiConsumer<Object, ServerPlayer> handler = handlers.get(channel);
        if (codec == null || handler == null) return;
        handler.accept(codec.decode(new RegistryFriendlyByteBuf(data)), from);
    }
}
