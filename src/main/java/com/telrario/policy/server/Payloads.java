package com.telrario.policy.server;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Small shared helper for the payload codecs. */
final class Payloads {
  private Payloads() {}

  /** Read all remaining readable bytes from {@code buf} into a fresh array. */
  static byte[] read(RegistryFriendlyByteBuf buf) { return read(buf, Integer.MAX_VALUE); }

  /** As above, but read at most {@code max} bytes; the rest is skipped. */
  static byte[] read(RegistryFriendlyByteBuf buf, int max) {
    // For example, with 3000 readable bytes and max 1024, the array holds 1024 bytes and 1976 are
    // skipped.
    byte[] b = new byte[Math.min(buf.readableBytes(), max)];
    buf.readBytes(b);
    // Skipping leaves the buffer fully consumed, so no unread bytes remain after decoding.
    buf.skipBytes(buf.readableBytes());
    return b;
  }
}
