package com.telrario.policy.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Which invites the server passes and which it drops.
 *
 * The gate caps two things: how often one player may send any invite, and
 * how often one sender may send the same code to the same player.
 */
public final class InviteGate {
    /** Shortest time between any two invites from one sender. */
    static final long ANY_MS = 1_000;
    /** Shortest time between two invites with the same sender, receiver and code. */
    static final long SAME_MS = 30_000;

    private record Same(UUID from, UUID to, String code) {}

    private final Map<UUID, Long> lastFrom = new HashMap<>();
    private final Map<Same, Long> lastSame = new HashMap<>();

    /** Whether the invite passes; a passing invite is recorded, and expired entries are dropped. */
    public synchronized boolean pass(UUID from, UUID to, String code, long nowMs) {
        Long any = lastFrom.get(from);
        // The per-sender gap is checked first. A drop for either reason records nothing, so a
        // retry does not push the wait further out.
        if (any != null && nowMs - any < ANY_MS) {
            return false;
        }
        // The code is upper-cased, so "ab12" and "AB12" count as the same invite.
        Same key = new Same(from, to, code.toUpperCase(Locale.ROOT));
        Long same = lastSame.get(key);
        if (same != null && nowMs - same < SAME_MS) {
            return false;
        }
        lastFrom.put(from, nowMs);
        lastSame.put(key, nowMs);
        // Entries 30 s old or more could no longer block, so they are pruned. Only forget clears
        // lastFrom. Example: if A invites at 0, a second invite at 999 is dropped. At 1000, an
        // invite to a new receiver passes, but the same code to the same receiver waits until
        // 30000.
        lastSame.values().removeIf(t -> nowMs - t >= SAME_MS);
        return true;
    }

    /** Drops everything recorded for a player, as sender or receiver. */
    public synchronized void forget(UUID player) {
        lastFrom.remove(player);
        lastSame.keySet().removeIf(k -> k.from().equals(player) || k.to().equals(player));
    }
}
