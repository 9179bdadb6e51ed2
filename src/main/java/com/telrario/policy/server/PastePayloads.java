package com.telrario.policy.server;

import com.telrario.policy.common.PasteWire;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Wire records for BuildPrint pastes. The bytes pass through both ways unread. */
public final class PastePayloads {
  private PastePayloads() {}

  /** Client → server: a paste, as raw bytes. */
  public record Paste(byte[] data) implements CustomPacketPayload {
    /**
     * This sits under the buildprint namespace, not telrario. The client's identifier must
     * match it exactly.
     */
    public static final Type<Paste> TYPE =
        new Type<>(Identifier.parse(PasteWire.CHANNEL));
    /**
     * Unlike the invite records, these codecs read the whole remaining buffer and set no cap of
     * their own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Paste> CODEC =
        CustomPacketPayload.codec(
            (p, b) -> b.writeBytes(p.data), b -> new Paste(Payloads.read(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /** Server → client: the status of a {@link Paste}, as raw bytes. */
  public record Status(byte[] data) implements CustomPacketPayload {
    public static final Type<Status> TYPE =
        new Type<>(Identifier.parse(PasteWire.STATUS_CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, Status> CODEC =
        CustomPacketPayload.codec(
            (p, b) -> b.writeBytes(p.data), b -> new Status(Payloads.read(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

}
