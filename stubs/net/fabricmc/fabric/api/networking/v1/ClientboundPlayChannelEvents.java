// Stand-in for Fabric API's channel events (the loader is not rebuilt): a client named the channels it can receive.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ClientboundPlayChannelEvents {
    public static final Event<Register> REGISTER =
            new Event<>(all -> (h, s, server, channels) -> all.forEach(l -> l.onChannelRegister(h, s, server, channels)));

    private ClientboundPlayChannelEvents() {}

    public interface Register {
        void onChannelRegister(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server,
                List<Identifier> channels);
    }
}
