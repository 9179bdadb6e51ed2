package com.telrario.policy.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * The words TelraRio Policy shows an admin.
 *
 * Each line carries no colors, only {@link Tone} runs that the caller turns
 * into colors.
 */
public final class AdminText {

    /** What a run of text means, for the screen to color. */
    public enum Tone {
        /** The heading a block starts with. */
        TITLE,
        /** Plain body text, the names and words around a value. */
        TEXT,
        /** A value that is on, allowed, or set. */
        ON,
        /** A value turned off or capped. */
        OFF,
        /** The small detail after a value, such as ids and who is online. */
        DIM,
        /** An error. */
        ERROR
    }

    /** A run of text that all shares one {@link Tone}. */
    public record Segment(String text, Tone tone) {}

    /** One line of a block, in reading order. */
    public record Line(List<Segment> segments) {
        /**
         * A one-segment line, used for titles and notes.
         */
        static Line of(Tone tone, String text) {
            return new Line(List.of(new Segment(text, tone)));
        }

        /** The line as one plain sentence, for anything that carries no color. */
        public String plain() {
            // Segments are joined with nothing between them, so every space a line needs lives
            // inside a segment's text.
            return segments.stream().map(Segment::text).collect(Collectors.joining());
        }
    }

    private AdminText() {}

    /** The overview block: one line per listed mod, then the note. */
    public static List<Line> summary(Policy p, int online, ToIntFunction<ModRules> running) {
        List<Line> out = new ArrayList<>();
        out.add(Line.of(Tone.TITLE, "TelraRio Policy"));
        // Mods come out in Catalog.ALL's order, so unreleased mods are never listed here.
        for (ModRules mod : Catalog.ALL) {
            List<Segment> s = new ArrayList<>();
            s.add(new Segment("  " + mod.name() + ": ", Tone.TEXT));
            if (!p.restricts(mod)) {
                s.add(new Segment("everything allowed", Tone.ON));
            } else {
                List<String> parts = new ArrayList<>();
                List<String> off = p.disabled(mod).stream().map(ModRules.Feature::name).toList();
                if (!off.isEmpty()) {
                    parts.add("off: " + String.join(", ", off));
                }
                for (ModRules.Limit l : mod.limits()) {
                    int v = p.limit(mod, l);
                    // A cap of 0 means none, so only caps that are set get listed.
                    if (v > 0) {
                        // Locale.ROOT keeps the lower-casing the same whatever the server's locale
                        // is.
                        parts.add(l.name().toLowerCase(Locale.ROOT) + " " + v);
                    }
                }
                s.add(new Segment(String.join("; ", parts), Tone.OFF));
            }
            // running gives how many players run this mod, and online is the total, so a line
            // reads like "3 of 10 online".
            int n = running.applyAsInt(mod);
            s.add(new Segment("  " + n + " of " + online + " online", Tone.DIM));
            out.add(new Line(s));
        }
        out.add(Line.of(Tone.DIM, "  Note: " + (p.message().isEmpty() ? "none" : p.message())));
        out.add(Line.of(Tone.DIM, "  /vspolicy status <mod> lists every rule."));
        return out;
    }

    /** The block that lists every rule one mod has. */
    public static List<Line> status(Policy p, ModRules mod) {
        List<Line> out = new ArrayList<>();
        out.add(Line.of(Tone.TITLE, mod.name()));
        for (ModRules.Feature f : mod.features()) {
            boolean on = p.allows(mod, f);
            // The dim key, such as buildprint.paste, is the dotted spec that Catalog.features
            // accepts.
            out.add(new Line(List.of(
                new Segment("  " + f.name() + ": ", Tone.TEXT),
                new Segment(on ? "allowed" : "off", on ? Tone.ON : Tone.OFF),
                new Segment("  " + mod.modId() + "." + f.id(), Tone.DIM))));
        }
        for (ModRules.Limit l : mod.limits()) {
            int v = p.limit(mod, l);
            // A cap of 0 prints as none. The key, such as buildprint.printer_speed, is the dotted
            // spec that Catalog.limits accepts.
            out.add(new Line(List.of(
                new Segment("  " + l.name() + " cap: " + (v == 0 ? "none" : v + " " + l.unit()), Tone.DIM),
                new Segment("  " + mod.modId() + "." + l.id(), Tone.DIM))));
        }
        return out;
    }

    /** The one line a feature change answers with, naming every mod it applies to. */
    public static String featureChanged(List<Catalog.FeatureRef> refs, boolean allowed) {
        // refs must hold at least one entry, or get(0) throws. The first ref supplies the
        // feature's name.
        ModRules.Feature first = refs.get(0).feature();
        List<String> mods = refs.stream().map(r -> r.mod().name()).toList();
        return first.name() + (allowed ? " is now allowed in " : " is now turned off in ") + and(mods) + ".";
    }

    /** The one line a limit change answers with, naming every mod it applies to. */
    public static String limitChanged(List<Catalog.LimitRef> refs, int value) {
        Catalog.LimitRef r = refs.get(0);
        String in = " in " + and(refs.stream().map(x -> x.mod().name()).toList());
        // The text shows the value clamped to the first ref's range. Asking for 40 printer speed
        // reads "capped at 16 blocks per tick", and any value at or below 0 reads "no longer
        // capped".
        int v = r.limit().clamp(value);
        return v == 0
            ? r.limit().name() + in + " is no longer capped."
            : r.limit().name() + in + " is capped at " + v + " " + r.limit().unit() + ".";
    }

    public static String unknownFeature(String spec) {
        // This needs at least three suggestions, or subList throws. With the mods listed now,
        // these are the first three BuildPrint features.
        return "Unknown feature '" + spec + "'. Try "
            + String.join(", ", Catalog.featureSuggestions().subList(0, 3))
            + " or press Tab for the rest.";
    }

    public static String unknownLimit(String spec) {
        return "Unknown limit '" + spec + "'. Known: "
            + String.join(", ", Catalog.limitSuggestions()) + ".";
    }

    public static String unknownMod(String spec) {
        return "Unknown mod '" + spec + "'. Known: "
            + String.join(", ", Catalog.ALL.stream().map(ModRules::modId).toList()) + ".";
    }

    /**
     * 1 gives "Sent to 1 player."; every other count takes the plural, 0 included.
     */
    public static String sent(int players) {
        return "Sent to " + players + " player" + (players == 1 ? "" : "s") + ".";
    }

    /** Joins names as "a, b and c". */
    private static String and(List<String> names) {
        // An empty list throws in subList, so callers must pass at least one name. ["BuildPrint",
        // "Sorted", "Charted"] gives "BuildPrint, Sorted and Charted", and two names give "a and
        // b".
        if (names.size() == 1) {
            return names.get(0);
        }
        return String.join(", ", names.subList(0, names.size() - 1))
            + " and " + names.get(names.size() - 1);
    }
}
