// Stand-in for Fabric API's ServerEntityLevelChangeEvents (the loader is not rebuilt).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ServerEntityLevelChangeEvents {
    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL =
            new Event<>(all -> (p, from, to) -> all.forEach(l -> l.afterChangeLevel(p, from, to)));

    private ServerEntityLevelChangeEvents() {}

    public interface AfterPlayerChange {
        void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
