/*
 * One record type carries opaque bytes on either a per-mod channel or the world channel, and its
 * Type decides which. type caches one Type per mod, and codec builds a stream codec bound to a
 * given Type.
 */
package com.telrario.policy.server;

import com.telrario.policy.common.ModRules;
import com.telrario.policy.common.WorldWire;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One mod's rules, or this world's id, as a packet. */
public record PolicyPayload(CustomPacketPayload.Type<PolicyPayload> type, byte[] data) implements CustomPacketPayload {

    /**
     * Keyed by mod id, so every call for a mod returns the same Type instance.
     */
    private static final Map<String, Type<PolicyPayload>> TYPES = new HashMap<>();

    /** This world's id, for the clients that registered its channel. */
    public static final Type<PolicyPayload> WORLD =
            new Type<>(Identifier.parse(WorldWire.CHANNEL));

    public static Type<PolicyPayload> type(ModRules mod) {
        return TYPES.computeIfAbsent(mod.modId(),
                id -> new Type<>(Identifier.parse(mod.channel())));
    }

    public static StreamCodec<RegistryFriendlyByteBuf, PolicyPayload> codec(Type<PolicyPayload> type) {
        // The bytes are written with no length prefix; reading them back is left to Payloads.read.
        return CustomPacketPayload.codec(
                (payload, buf) -> buf.writeBytes(payload.data()),
                buf -> new PolicyPayload(type, Payloads.read(buf)));
    }
}
