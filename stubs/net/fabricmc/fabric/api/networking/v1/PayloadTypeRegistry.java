// Stand-in for Fabric API's PayloadTypeRegistry (the loader is not rebuilt): the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.Network;

public final class PayloadTypeRegistry<B> {
    private final boolean toClient;

    private PayloadTypeRegistry(boolean toClient) { this.toClient = toClient; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return new PayloadTypeRegistry<>(true); }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return new PayloadTypeRegistry<>(false); }

    /** A type registered twice in one direction throws. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        @SuppressWarnings("unchecked")
        StreamCodec<? super RegistryFriendlyByteBuf, T> c = (StreamCodec<? super RegistryFriendlyByteBuf, T>) codec;
        Network.current().register(toClient, type, c);
    }
}
