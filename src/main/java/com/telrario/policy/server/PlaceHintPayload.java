/*
 * Carries place-hint requests and answers as one record type of raw bytes. Encoding writes the
 * array unchanged, and decoding uses the uncapped Payloads.read. The decoded array is therefore
 * exactly as long as the readable body.
 */
package com.telrario.policy.server;

import com.telrario.policy.common.PlaceHintWire;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Place-hint request and answer as raw bytes both ways; this layer doesn't
 *  interpret them. */
public record PlaceHintPayload(byte[] data) implements CustomPacketPayload {
  public static final Type<PlaceHintPayload> TYPE =
      new Type<>(Identifier.parse(PlaceHintWire.CHANNEL));
  /**
   * There is no length prefix or size cap here, unlike the invite codecs.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, PlaceHintPayload> CODEC =
      CustomPacketPayload.codec(
          (p, b) -> b.writeBytes(p.data),
          b -> new PlaceHintPayload(Payloads.read(b)));
  @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
