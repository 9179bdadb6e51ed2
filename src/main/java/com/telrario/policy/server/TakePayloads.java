/*
 * Defines the three custom packets for carried-box take and put: a take request, a put request and
 * a take status, each a record that wraps one byte array. Each record pairs a static Type, built
 * from a channel id held by the shared wire classes, with a codec that writes the array out and
 * reads it back through Payloads.read. type() hands back that same static Type, and the networking
 * layer uses it to find the matching codec. The bytes are never read or checked here.
 */
package com.telrario.policy.server;

import com.telrario.policy.common.PutWire;
import com.telrario.policy.common.TakeWire;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Carried-box take and put packets; each carries an opaque byte payload. */
public final class TakePayloads {

    /**
     * Only holds the nested records, so it is never instantiated.
     */
    private TakePayloads() {}

    /** Take request. */
    public record Take(byte[] data) implements CustomPacketPayload {
        /**
         * Ids are namespaced "telrario:"; the status packet uses "take_status", not "status".
         * Both sides must register the same id for a packet to match.
         */
        public static final Type<Take> TYPE =
                new Type<>(Identifier.parse(TakeWire.CHANNEL));
        /**
         * Encoding writes the array's bytes as they are, with no length prefix.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Take> CODEC =
                CustomPacketPayload.codec(
                        (p, b) -> b.writeBytes(p.data),
                        b -> new Take(Payloads.read(b)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            // The shared static is returned, so every Take reports the same Type instance.
            return TYPE;
        }
    }

    /** Put request. */
    public record Put(byte[] data) implements CustomPacketPayload {
        /**
         * The id comes from PutWire, so put packets use a channel of their own, separate from
         * take.
         */
        public static final Type<Put> TYPE =
                new Type<>(Identifier.parse(PutWire.CHANNEL));
        public static final StreamCodec<RegistryFriendlyByteBuf, Put> CODEC =
                CustomPacketPayload.codec(
                        (p, b) -> b.writeBytes(p.data),
                        b -> new Put(Payloads.read(b)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Take status. */
    public record Status(byte[] data) implements CustomPacketPayload {
        /**
         * The status id is read from TakeWire's status constant, alongside the take request's id.
         */
        public static final Type<Status> TYPE =
                new Type<>(Identifier.parse(TakeWire.STATUS_CHANNEL));
        /**
         * Encoded the same way as the two request records.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Status> CODEC =
                CustomPacketPayload.codec(
                        (p, b) -> b.writeBytes(p.data),
                        b -> new Status(Payloads.read(b)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
