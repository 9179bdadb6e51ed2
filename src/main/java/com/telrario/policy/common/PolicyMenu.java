/*
 * Builds the admin screen as data. home lays out the first page from the policy and catalog, mod
 * lays out one mod's switches and limits, and apply turns a clicked button's Action and Click into
 * a policy change plus a chat line. Slots run left to right, nine per row, so row r starts at slot
 * 9r. Each page is built fresh from the Policy on each call and reflects it only as of that call.
 */
package com.telrario.policy.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * The admin screen, as pure data: pages of buttons and what each does.
 */
public final class PolicyMenu {
    private PolicyMenu() {}

    /** How a click asks for a limit to change. */
    public enum Click {
        /**
         * DROP clears a cap; OTHER leaves limits unchanged and makes feature toggles do nothing.
         */
        LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, DROP, OTHER
    }

    /** What a button does. */
    public sealed interface Action {}
    public record OpenMod(ModRules mod) implements Action {}
    public record Back() implements Action {}
    public record ToggleFeature(ModRules mod, ModRules.Feature feature) implements Action {}
    public record AdjustLimit(ModRules mod, ModRules.Limit limit) implements Action {}
    public record Reload() implements Action {}
    /**
     * Marks buttons that only show information; apply returns null for it.
     */
    public record None() implements Action {}

    /** One stack in the grid. */
    public record Button(
            int slot,
            String item,
            AdminText.Line name,
            List<AdminText.Line> lore,
            boolean glow,
            Action action) {}

    /** A page: what its title reads and the buttons on it. */
    public record Page(String title, int rows, List<Button> buttons) {
        /** The button at a slot, or {@code null} for an empty one. */
        public Button at(int slot) {
            // Linear scan; the first button with a matching slot wins.
            for (Button b : buttons) {
                if (b.slot() == slot) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * The first page. The mods are spread across the middle row; the note and
     * the reload button sit underneath.
     *
     * @param runningCount how many online players run a mod
     */
    public static Page home(Policy policy, ToIntFunction<ModRules> runningCount, int online) {
        List<Button> buttons = new ArrayList<>();
        // One slot per catalogued mod, placed in the middle row (slots 9 to 17).
        int[] slots = spread(Catalog.ALL.size());
        for (int i = 0; i < Catalog.ALL.size(); i++) {
            ModRules mod = Catalog.ALL.get(i);
            List<AdminText.Line> lore = new ArrayList<>();
            List<ModRules.Feature> off = policy.disabled(mod);
            // restricts is true as soon as a feature is off or a cap is stored, so at least an
            // "Off:" block or a cap line follows.
            if (!policy.restricts(mod)) {
                lore.add(line(AdminText.Tone.ON, "Everything allowed"));
            } else {
                if (!off.isEmpty()) {
                    lore.add(line(AdminText.Tone.OFF, "Off:"));
                    for (ModRules.Feature f : off) {
                        lore.add(line(AdminText.Tone.OFF, "  " + f.name()));
                    }
                }
                for (ModRules.Limit l : mod.limits()) {
                    int v = policy.limit(mod, l);
                    // Only stored caps are listed, since 0 means no cap.
                    if (v > 0) {
                        lore.add(line(AdminText.Tone.TEXT, l.name() + ": " + v + " " + l.unit()));
                    }
                }
            }
            int n = runningCount.applyAsInt(mod);
            lore.add(line(AdminText.Tone.DIM, n + " of " + online + " online run " + mod.name()));
            lore.add(line(AdminText.Tone.DIM, "Click to change"));
            buttons.add(new Button(slots[i], icon(mod), line(AdminText.Tone.TITLE, mod.name()),
                    lore, false, new OpenMod(mod)));
        }

        List<AdminText.Line> note = new ArrayList<>();
        if (policy.message().isEmpty()) {
            note.add(line(AdminText.Tone.DIM, "None"));
        } else {
            for (String s : wrap(policy.message())) {
                note.add(line(AdminText.Tone.TEXT, s));
            }
        }
        note.add(line(AdminText.Tone.DIM, "Every mod shows it next to its rules."));
        note.add(line(AdminText.Tone.DIM, "Set it with /vspolicy message set <text>"));
        // Slots 21 and 23 sit in the bottom row of the three-row page, either side of the centre
        // slot 22.
        buttons.add(new Button(21, "minecraft:writable_book",
                line(AdminText.Tone.TITLE, "Note to players"), note, false, new None()));
        buttons.add(new Button(23, "minecraft:clock",
                line(AdminText.Tone.TITLE, "Reload"),
                List.of(line(AdminText.Tone.DIM, "Read the config file again")), false, new Reload()));

        return new Page("TelraRio Policy", 3, buttons);
    }

    /** A mod's switches and limits, on at least two rows. */
    public static Page mod(Policy policy, ModRules mod) {
        List<Button> buttons = new ArrayList<>();
        // Features take slots from 0 upward, in the order the mod declares them.
        int slot = 0;
        for (ModRules.Feature f : mod.features()) {
            boolean on = policy.allows(mod, f);
            List<AdminText.Line> lore = new ArrayList<>();
            for (String s : wrap(capitalize(f.summary()) + ".")) {
                lore.add(line(AdminText.Tone.DIM, s));
            }
            lore.add(line(on ? AdminText.Tone.ON : AdminText.Tone.OFF, on ? "Allowed" : "Turned off"));
            lore.add(line(AdminText.Tone.DIM, on ? "Click to turn it off" : "Click to allow it"));
            // Glow marks features that are turned off.
            buttons.add(new Button(slot++, on ? "minecraft:lime_concrete" : "minecraft:red_concrete",
                    line(on ? AdminText.Tone.ON : AdminText.Tone.OFF, f.name()),
                    lore, !on, new ToggleFeature(mod, f)));
        }
        if (!mod.limits().isEmpty()) {
            // Rounds up to the next multiple of nine so limits start on a fresh row: 3 features
            // give 9, 9 features stay at 9, and no features stay at 0.
            slot = ((slot + 8) / 9) * 9;
            for (ModRules.Limit l : mod.limits()) {
                int v = policy.limit(mod, l);
                int step = step(l);
                List<AdminText.Line> lore = new ArrayList<>();
                for (String s : wrap(capitalize(l.summary()) + ".")) {
                    lore.add(line(AdminText.Tone.DIM, s));
                }
                lore.add(line(v == 0 ? AdminText.Tone.ON : AdminText.Tone.TEXT,
                        v == 0 ? "No cap" : "Capped at " + v + " " + l.unit()));
                lore.add(line(AdminText.Tone.DIM, "Left-click +" + step + ", right-click -" + step));
                lore.add(line(AdminText.Tone.DIM, "Shift for " + step * 10 + " at a time, Q removes the cap"));
                buttons.add(new Button(slot++, "minecraft:repeater",
                        line(AdminText.Tone.TITLE, l.name()), lore, v > 0,
                        new AdjustLimit(mod, l)));
            }
        }

        // One row for each started group of nine slots, plus one row for Back and the icon, with
        // at least two rows. E.g. 3 features and 2 limits end at slot 11, giving (11+8)/9+1 = 3
        // rows, Back at 18 and the icon at 26.
        int rows = Math.max(2, (slot + 8) / 9 + 1);
        buttons.add(new Button((rows - 1) * 9, "minecraft:arrow",
                line(AdminText.Tone.TEXT, "Back"), List.of(), false, new Back()));
        buttons.add(new Button((rows - 1) * 9 + 8, icon(mod),
                line(AdminText.Tone.TITLE, mod.name()),
                List.of(line(AdminText.Tone.DIM, "Changes are saved and sent straight away.")), false, new None()));
        return new Page("Policy: " + mod.name(), rows, buttons);
    }

    /**
     * What happens when a button is clicked, as the resulting chat line.
     * Returns null when nothing changed, so no line is sent for a no-op.
     */
    public static String apply(Policy policy, Action action, Click click) {
        // Every click except OTHER flips the feature, so right-click and Q toggle too.
        if (action instanceof ToggleFeature t) {
            if (click == Click.OTHER) {
                return null;
            }
            // The new value is the opposite of the current one, and the returned line reports that
            // new state.
            boolean allowed = !policy.allows(t.mod(), t.feature());
            policy.setAllowed(t.mod(), t.feature(), allowed);
            return AdminText.featureChanged(
                    List.of(new Catalog.FeatureRef(t.mod(), t.feature())), allowed);
        }
        if (action instanceof AdjustLimit a) {
            int step = step(a.limit());
            int now = policy.limit(a.mod(), a.limit());
            // Summed in long so that now plus ten steps cannot overflow int before clamping.
            long next = switch (click) {
                case LEFT -> (long) now + step;
                case RIGHT -> (long) now - step;
                case SHIFT_LEFT -> (long) now + step * 10L;
                case SHIFT_RIGHT -> (long) now - step * 10L;
                case DROP -> 0L;
                case OTHER -> now;
            };
            // Going below zero lands on zero, which removes the cap.
            int value = Math.clamp(next, 0, a.limit().max());
            // An unchanged value sends nothing, e.g. right-click on a limit already at 0 or
            // left-click at its max; OTHER always lands here.
            if (value == now) {
                return null;
            }
            // setLimit clamps again and drops the entry when the value is 0.
            policy.setLimit(a.mod(), a.limit(), value);
            return AdminText.limitChanged(List.of(new Catalog.LimitRef(a.mod(), a.limit())), value);
        }
        return null;
    }

    /** How far a single click moves a limit: small caps move by one, big caps by ten thousand. */
    static int step(ModRules.Limit l) {
        // E.g. a max of 64 moves by 1 (10 with shift), and a max of 1,000,000 moves by 10,000
        // (100,000 with shift).
        return l.max() <= 100 ? 1 : 10_000;
    }

    /**
     * Picks an item id by modId; any other id gets paper.
     */
    static String icon(ModRules mod) {
        return switch (mod.modId()) {
            case "buildprint" -> "minecraft:bricks";
            case "sorted" -> "minecraft:chest";
            case "wildform" -> "minecraft:oak_sapling";
            case "charted" -> "minecraft:filled_map";
            default -> "minecraft:paper";
        };
    }

    /**
     * Centres n slots two apart in the middle row, starting at 9 + (9 - (2n-1))/2: 4 mods get 10,
     * 12, 14, 16 and one mod gets 13. Each slot is capped at 17, the last slot of that row.
     */
    private static int[] spread(int n) {
        int[] out = new int[n];
        int start = 9 + Math.max(0, (9 - (2 * n - 1)) / 2);
        for (int i = 0; i < n; i++) {
            out[i] = Math.min(17, start + 2 * i);
        }
        return out;
    }

    /**
     * Wraps the text as a line of a single segment in one tone.
     */
    private static AdminText.Line line(AdminText.Tone tone, String text) {
        return new AdminText.Line(List.of(new AdminText.Segment(text, tone)));
    }

    /**
     * Upper-cases only the first char; an empty summary stays empty.
     */
    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Longest wrapped line, in characters. */
    private static final int WRAP = 38;

    /** Greedy word wrap at {@link #WRAP} characters; a longer single word stays whole. */
    static List<String> wrap(String text) {
        // Builds lines greedily; empty text gives an empty list.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String word : text.split(" ")) {
            // Breaks when a space plus the next word would pass WRAP. The length check on cur
            // keeps a first word longer than WRAP from emitting an empty line, so that word sits
            // alone on its own line.
            if (cur.length() > 0 && cur.length() + 1 + word.length() > WRAP) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            if (cur.length() > 0) {
                cur.append(' ');
            }
            cur.append(word);
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }
}
