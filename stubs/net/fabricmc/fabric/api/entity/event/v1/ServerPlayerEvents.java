// Stand-in for Fabric API's ServerPlayerEvents (the loader is not rebuilt).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    /**
     * Fabric API's COPY_FROM event, fired before this one, is absent here.
     */
    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(all -> (o, n, alive) -> all.forEach(l -> l.afterRespawn(o, n, alive)));

    private ServerPlayerEvents() {}

    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
