/*
 * Registers the server side of the policy mod with Fabric. It first initializes PolicyServer with
 * a networking adapter, the config directory and a mod-loaded lookup. It then registers each
 * custom payload type with its codec and hooks the receivers, ticks and player events that use
 * them. Policy payloads go out on one channel per catalog mod plus a world channel. Paste, take,
 * place-hint and invite requests from clients are handed to their server classes as raw bytes.
 * Per-player state in those classes is dropped on disconnect, and map-mod ids are resent on join,
 * respawn and dimension change.
 */
package com.telrario.policy.fabric;

import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.ModRules;
import com.telrario.policy.server.InvitePayloads;
import com.telrario.policy.server.PastePayloads;
import com.telrario.policy.server.PlaceHintPayload;
import com.telrario.policy.server.PolicyCommand;
import com.telrario.policy.server.PolicyPayload;
import com.telrario.policy.server.PolicyServer;
import com.telrario.policy.server.ServerInvites;
import com.telrario.policy.server.ServerMapModIds;
import com.telrario.policy.server.ServerPaste;
import com.telrario.policy.server.ServerPlaceHint;
import com.telrario.policy.server.ServerTake;
import com.telrario.policy.server.TakePayloads;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Fabric entry point: wires TelraRio Policy onto {@link PolicyServer}. The catalog
 *  of known mods comes from {@link Catalog}. */
public final class TelraRioPolicyFabric implements ModInitializer {

  @Override
  public void onInitialize() {
    FabricLoader loader = FabricLoader.getInstance();
    // The adapter exposes Fabric's canSend, which reports whether the player's client has declared
    // that payload type, alongside a plain send. isModLoaded is passed as a lookup by mod id.
    PolicyServer.init(new PolicyServer.Net() {
      @Override public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.canSend(player, type);
      }
      @Override public void send(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
      }
    }, loader.getConfigDir(), loader::isModLoaded);

    // A clientbound type must be registered before anything is sent on it. Each catalog entry gets
    // its own type, with a codec built from that type, so every channel decodes into a
    // PolicyPayload.
    PayloadTypeRegistry<RegistryFriendlyByteBuf> toClient = PayloadTypeRegistry.clientboundPlay();
    for (ModRules mod : Catalog.ALL) {
      CustomPacketPayload.Type<PolicyPayload> type = PolicyPayload.type(mod);
      toClient.register(type, PolicyPayload.codec(type));
    }
    // Plus the world packet type.
    toClient.register(PolicyPayload.WORLD, PolicyPayload.codec(PolicyPayload.WORLD));

    // Hands the started server to PolicyServer.
    ServerLifecycleEvents.SERVER_STARTED.register(PolicyServer::started);

    // On join, send the policy and the map-mod ids.
    ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
      // At join the client may not yet have announced its channels. The REGISTER hook below calls
      // sendOnRegister with the announced channel set and the connection's packet sender.
      PolicyServer.sendTo(handler.player);
      ServerMapModIds.sendXaero(handler.player);
    });

    // Send again once the client announces its channels.
    ClientboundPlayChannelEvents.REGISTER.register((handler, sender, server, channels) ->
        PolicyServer.sendOnRegister(handler.player, channels, sender::sendPacket));

    // Runs each time a command dispatcher is built, so the policy command is present in every
    // dispatcher.
    CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
        PolicyCommand.register(dispatcher));

    // Paste: BuildPrint changes sent by the client.
    PayloadTypeRegistry.serverboundPlay().register(PastePayloads.Paste.TYPE, PastePayloads.Paste.CODEC);
    // Paste is registered serverbound and its Status clientbound. The receiver passes only the
    // payload's raw bytes and the sending player to ServerPaste.
    toClient.register(PastePayloads.Status.TYPE, PastePayloads.Status.CODEC);
    ServerPlayNetworking.registerGlobalReceiver(PastePayloads.Paste.TYPE,
        (payload, ctx) -> ServerPaste.receive(ctx.player(), payload.data()));
    // ServerPaste gets the server on every tick end, after the tick's packets have been handled.
    ServerTickEvents.END_SERVER_TICK.register(ServerPaste::tick);
    // ServerPaste, ServerTake, ServerPlaceHint and ServerInvites are each told the leaving
    // player's UUID, so anything they hold for that player is released when the connection ends.
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
      ServerPaste.forget(handler.player.getUUID());
      ServerTake.forget(handler.player.getUUID());
      ServerPlaceHint.forget(handler.player.getUUID());
      ServerInvites.forget(handler.player.getUUID());
    });

    // Taking from a carried box.
    PayloadTypeRegistry.serverboundPlay().register(TakePayloads.Take.TYPE, TakePayloads.Take.CODEC);
    toClient.register(TakePayloads.Status.TYPE, TakePayloads.Status.CODEC);
    ServerPlayNetworking.registerGlobalReceiver(TakePayloads.Take.TYPE,
        (payload, ctx) -> ServerTake.receive(ctx.player(), payload.data()));
    // Put has its own serverbound type but no clientbound type of its own.
    PayloadTypeRegistry.serverboundPlay().register(TakePayloads.Put.TYPE, TakePayloads.Put.CODEC);
    ServerPlayNetworking.registerGlobalReceiver(TakePayloads.Put.TYPE,
        (payload, ctx) -> ServerTake.receivePut(ctx.player(), payload.data()));

    // Place-hints: the client asks, the server answers.
    PayloadTypeRegistry.serverboundPlay()
        .register(PlaceHintPayload.TYPE, PlaceHintPayload.CODEC);
    // The request bytes go to ServerPlaceHint together with the sending player.
    ServerPlayNetworking.registerGlobalReceiver(PlaceHintPayload.TYPE,
        (payload, ctx) -> ServerPlaceHint.receive(ctx.player(), payload.data()));

    // Invites: a player invites another player.
    PayloadTypeRegistry.serverboundPlay()
        .register(InvitePayloads.Invite.TYPE, InvitePayloads.Invite.CODEC);
    // PlayerList and Invited only go to clients, while Invite only comes from them.
    toClient.register(InvitePayloads.PlayerList.TYPE, InvitePayloads.PlayerList.CODEC);
    toClient.register(InvitePayloads.Invited.TYPE, InvitePayloads.Invited.CODEC);
    ServerPlayNetworking.registerGlobalReceiver(InvitePayloads.Invite.TYPE,
        (p, ctx) -> ServerInvites.receive(ctx.player(), p.data()));
    // ServerInvites is ticked like ServerPaste.
    ServerTickEvents.END_SERVER_TICK.register(ServerInvites::tick);

    // Payload types for Xaero's map mods.
    for (CustomPacketPayload.Type<PolicyPayload> type : ServerMapModIds.xaero()) {
      // One clientbound registration per type that xaero() returns. An empty list registers
      // nothing.
      toClient.register(type, PolicyPayload.codec(type));
    }
    CustomPacketPayload.Type<PolicyPayload> worldInfo = ServerMapModIds.worldInfo();
    // When worldInfo is null, no world-info channel is registered in either direction. Otherwise
    // the one type is registered both ways with the same codec, and client queries are answered by
    // ServerMapModIds.answer.
    if (worldInfo != null) {
      PayloadTypeRegistry.serverboundPlay().register(worldInfo, PolicyPayload.codec(worldInfo));
      toClient.register(worldInfo, PolicyPayload.codec(worldInfo));
      ServerPlayNetworking.registerGlobalReceiver(worldInfo,
          (p, ctx) -> ServerMapModIds.answer(ctx.player(), p.data()));
    }
    // Resend the map-mod ids after respawn and after changing dimension.
    ServerPlayerEvents.AFTER_RESPAWN.register(
        (oldPlayer, newPlayer, alive) -> ServerMapModIds.sendXaero(newPlayer));
    // Resends the map-mod ids to the same player object after a level change.
    ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
        (player, oldLevel, newLevel) -> ServerMapModIds.sendXaero(player));

  }
}
