/*
 * Hooks the policy server into a dedicated NeoForge server. The constructor first gives
 * PolicyServer a network adapter, the config directory and a mod-loaded check, then adds
 * lifecycle, login, tick, command and logout listeners on the game bus. Payload channels are
 * declared later, when the mod bus fires its registration event, by channels: client-bound types
 * for each catalog entry and server-bound types routed to the matching Server* receiver.
 * Per-player state in those server classes is dropped by UUID on logout.
 */
package com.telrario.policy.neoforge;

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

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** NeoForge server entrypoint; registers every policy channel + lifecycle handlers. */
@Mod(value = "telrario_policy", dist = Dist.DEDICATED_SERVER)
public final class TelraRioPolicyNeoForge {

    public TelraRioPolicyNeoForge(IEventBus modBus) {
        // canSend asks the player's connection whether it announced the channel. The registrar is
        // optional, so a client without these channels can still join, and this lets a sender
        // check before it writes.
        PolicyServer.init(new PolicyServer.Net() {
            @Override public boolean canSend(ServerPlayer p, CustomPacketPayload.Type<?> t) { return p.connection.hasChannel(t); }
            @Override public void send(ServerPlayer p, CustomPacketPayload payload) { p.connection.send(payload); }
        }, FMLPaths.CONFIGDIR.get(), ModList.get()::isLoaded);

        // Payload registration listens on the mod bus. The gameplay events below use
        // NeoForge.EVENT_BUS instead.
        modBus.addListener(RegisterPayloadHandlersEvent.class, TelraRioPolicyNeoForge::channels);

        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(ServerStartedEvent.class, e -> PolicyServer.started(e.getServer()));
        bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            // Only a ServerPlayer gets the newly named policy data and the map mod ids at login;
            // other entity types are skipped.
            if (e.getEntity() instanceof ServerPlayer p) { PolicyServer.sendNewlyNamed(p); ServerMapModIds.sendXaero(p); }
        });
        bus.addListener(RegisterCommandsEvent.class, e -> PolicyCommand.register(e.getDispatcher()));
        bus.addListener(ServerTickEvent.Post.class, e -> {
            ServerPaste.tick(e.getServer());
            ServerInvites.tick(e.getServer());
            // The check repeats every 10 ticks: tick count 20 sends to every online player, and
            // tick count 25 sends to none.
            if (e.getServer().getTickCount() % 10 == 0) {
                for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) PolicyServer.sendNewlyNamed(p);
            }
        });
        // Every receiver that keeps per-player state forgets this UUID here, so nothing stays held
        // for a player who has gone offline.
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            ServerPaste.forget(e.getEntity().getUUID());
            PolicyServer.forget(e.getEntity().getUUID());
            ServerTake.forget(e.getEntity().getUUID());
            ServerPlaceHint.forget(e.getEntity().getUUID());
            ServerInvites.forget(e.getEntity().getUUID());
        });
        // A respawn or a change of dimension sends the Xaero payload again.
        bus.addListener(PlayerEvent.PlayerRespawnEvent.class, e -> { if (e.getEntity() instanceof ServerPlayer p) ServerMapModIds.sendXaero(p); });
        bus.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, e -> { if (e.getEntity() instanceof ServerPlayer p) ServerMapModIds.sendXaero(p); });
    }

    private static void channels(RegisterPayloadHandlersEvent event) {
        // All channels share version "1". optional() lets clients join when they lack these
        // channels.
        PayloadRegistrar r = event.registrar("1").optional();
        // Each ModRules in Catalog.ALL gets its own client-bound type, with a codec built for that
        // type.
        for (ModRules m : Catalog.ALL) {
            CustomPacketPayload.Type<PolicyPayload> t = PolicyPayload.type(m);
            toClient(r, t, PolicyPayload.codec(t));
        }
        toClient(r, PolicyPayload.WORLD, PolicyPayload.codec(PolicyPayload.WORLD));
        // Each server-bound handler acts only when ctx.player() is a ServerPlayer. It passes the
        // payload's data to the receiver and ignores any other context.
        r.playToServer(PastePayloads.Paste.TYPE, PastePayloads.Paste.CODEC,
                (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) ServerPaste.receive(sp, p.data()); });
        toClient(r, PastePayloads.Status.TYPE, PastePayloads.Status.CODEC);
        r.playToServer(TakePayloads.Take.TYPE, TakePayloads.Take.CODEC,
                (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) ServerTake.receive(sp, p.data()); });
        r.playToServer(TakePayloads.Put.TYPE, TakePayloads.Put.CODEC,
                (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) ServerTake.receivePut(sp, p.data()); });
        r.playToServer(PlaceHintPayload.TYPE, PlaceHintPayload.CODEC,
                (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) ServerPlaceHint.receive(sp, p.data()); });
        toClient(r, TakePayloads.Status.TYPE, TakePayloads.Status.CODEC);
        r.playToServer(InvitePayloads.Invite.TYPE, InvitePayloads.Invite.CODEC,
                (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) ServerInvites.receive(sp, p.data()); });
        toClient(r, InvitePayloads.PlayerList.TYPE, InvitePayloads.PlayerList.CODEC);
        toClient(r, InvitePayloads.Invited.TYPE, InvitePayloads.Invited.CODEC);
        // Each Xaero type goes client-bound only and reuses the PolicyPayload codec.
        for (CustomPacketPayload.Type<PolicyPayload> xt : ServerMapModIds.xaero())
            toClient(r, xt, PolicyPayload.codec(xt));
        CustomPacketPayload.Type<PolicyPayload> worldInfo = ServerMapModIds.worldInfo();
        // A null worldInfo means no such channel is registered. Otherwise it runs both ways, and
        // ServerMapModIds.answer handles what clients send.
        if (worldInfo != null) {
            r.playBidirectional(worldInfo, PolicyPayload.codec(worldInfo),
                    (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) ServerMapModIds.answer(sp, p.data()); });
        }
    }

    /**
     * The shared type parameter T ties the codec's payload type to the channel type, so a
     * mismatched pair is rejected at compile time.
     */
    private static <T extends CustomPacketPayload> void toClient(PayloadRegistrar r, CustomPacketPayload.Type<T> t,
                                                                 StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        r.playToClient(t, codec);
    }
}
