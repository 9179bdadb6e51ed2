// Stand-in for Fabric API's ServerPlayConnectionEvents (the loader is not rebuilt).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    /**
     * Fabric API also has an INIT event, fired before JOIN, which this stub lacks.
     */
    public static final Event<Join> JOIN = new Event<>(all -> (h, s, server) -> all.forEach(l -> l.onPlayReady(h, s, server)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(all -> (h, server) -> all.forEach(l -> l.onPlayDisconnect(h, server)));

    private ServerPlayConnectionEvents() {}

    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
