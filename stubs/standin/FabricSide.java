// Part of the stand-in host: loads the mod as Fabric does, from fabric.mod.json, and fires Fabric API's events.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Loads the mod from fabric.mod.json, runs its main entrypoints and fires command registration
 * once, then fires one Fabric API event for each host step.
 */
final class FabricSide implements Host.Side {
    @Override public void load(Host host) throws Exception {
        Event.clearAll();
        JsonObject mod = Mixins.json("fabric.mod.json");
        for (JsonElement config : mod.getAsJsonArray("mixins"))
            Mixins.load(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
        for (JsonElement main : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            // Each main entrypoint must be a plain class-name string here; Fabric also accepts an
            // object with a value field, which this stub fails on.
            ModInitializer entry = (ModInitializer) Class.forName(main.getAsString()).getDeclaredConstructor().newInstance();
            entry.onInitialize();
        }
        CommandRegistrationCallback.EVENT.invoker().register(host.server().getCommandDispatcher(),
                new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
    }

    @Override public void started(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /** JOIN comes before the client has named its channels; they arrive after, with REGISTER. */
    @Override public void join(MinecraftServer server, ServerPlayer player, List<Identifier> channels) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, player.connection::send, server);
        announce(server, player, channels);
    }

    @Override public void announce(MinecraftServer server, ServerPlayer player, List<Identifier> channels) {
        player.connection.channels.addAll(channels);
        PacketSender sender = player.connection::send;
        ClientboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(player.connection, sender, server, channels);
    }

    @Override public void leave(MinecraftServer server, ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
    }

    @Override public void endTick(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override public void respawn(ServerPlayer old, ServerPlayer fresh) {
        // alive is always false here, while Fabric passes true when a player comes back alive from
        // the End.
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, false);
    }

    @Override public void changedDimension(ServerPlayer player, ServerLevel from, ServerLevel to) {
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(player, from, to);
    }
}
