/*
 * Defines the three invite payloads as records holding opaque bytes: Invite from client to server,
 * and PlayerList and Invited from server to client. Each takes its channel identifier from
 * InviteWire. Encoding writes the array as-is with no length prefix. Decoding therefore takes
 * whatever remains in the buffer, capped at MAX_IN, and skips the rest.
 */
package com.telrario.policy.server;

import com.telrario.policy.common.InviteWire;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Invite wire records. */
public final class InvitePayloads {
  private InvitePayloads() {}

  /**
   * Decode cap shared by all three codecs. A body with 1500 readable bytes yields a 1024-byte
   * array, and the remaining 476 bytes are skipped, not rejected.
   */
  private static final int MAX_IN = 1024;

  /** Client → server: a player picked someone to invite. */
  public record Invite(byte[] data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Invite> TYPE =
        new CustomPacketPayload.Type<>(Identifier.parse(InviteWire.CHANNEL));
    /**
     * With no length prefix, the array must be the whole packet body. The reader consumes
     * everything left in the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Invite> CODEC =
        CustomPacketPayload.codec(
            (p, b) -> b.writeBytes(p.data()),
            b -> new Invite(Payloads.read(b, MAX_IN)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /** Server → client: the player list for the Invite tab. */
  public record PlayerList(byte[] data) implements CustomPacketPayload {
    /**
     * The list channel is separate from the invite request channel, so requests and lists never
     * share a codec.
     */
    public static final CustomPacketPayload.Type<PlayerList> TYPE =
        new CustomPacketPayload.Type<>(Identifier.parse(InviteWire.LIST_CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerList> CODEC =
        CustomPacketPayload.codec(
            (p, b) -> b.writeBytes(p.data()),
            b -> new PlayerList(Payloads.read(b, MAX_IN)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /** Server → invited client: they were invited. */
  public record Invited(byte[] data) implements CustomPacketPayload {
    /**
     * This payload is sent to the player being invited, not to the one who sent the invite.
     */
    public static final CustomPacketPayload.Type<Invited> TYPE =
        new CustomPacketPayload.Type<>(Identifier.parse(InviteWire.INVITED_CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, Invited> CODEC =
        CustomPacketPayload.codec(
            (p, b) -> b.writeBytes(p.data()),
            b -> new Invited(Payloads.read(b, MAX_IN)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }
}
