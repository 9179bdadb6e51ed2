/*
 * Defines the rule sets of five mods as static ModRules constants and resolves the specs admins
 * type against them. Only the mods in ALL are reachable through mod, features, limits and the two
 * suggestion lists, which the admin text also draws on; the rest sit in UNRELEASED. Every lookup
 * passes its input through ModRules.normalize and then compares it exactly to the stored ids, so
 * ids declared here must already be lower case with underscores. Static fields initialize from top
 * to bottom, so the shortcut constants must stay below BUILDPRINT.
 */
package com.telrario.policy.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything TelraRio Policy knows how to police.
 */
public final class Catalog {
    private Catalog() {
    }

    /**
     * The ids here are the keys admins type after the dot, as in buildprint.printer_range. A
     * Limit's max bounds clamp: a printer_speed of 40 clamps to 16, and paste_max, capped at
     * Integer.MAX_VALUE, keeps any value from 0 up; the admin text reads 0 as no cap.
     */
    public static final ModRules BUILDPRINT = new ModRules("buildprint", "BuildPrint", List.of(
        new ModRules.Feature("easy_place", "Easy place",
            "right-click the ghost to place the exact schematic block"),
        new ModRules.Feature("drag_place", "Drag place",
            "hold right-click and sweep to place many blocks"),
        new ModRules.Feature("easy_destroy", "Easy break",
            "hold left-click to break only blocks that don't match the schematic"),
        new ModRules.Feature("angel_placement", "Placing in mid-air",
            "place blocks in mid-air or in water and lava, with nothing to build against"),
        new ModRules.Feature("auto_rotate", "Auto-rotate",
            "briefly turn the player's view so a block lands facing the right way"),
        new ModRules.Feature("printer", "Printer",
            "place nearby missing blocks automatically"),
        new ModRules.Feature("create_schematics", "Creating schematics",
            "save part of this server's world as a schematic with the editor"),
        new ModRules.Feature("paste", "Paste",
            "paste a whole schematic into the world at once (creative mode only); also covers other mods writing blocks through this server"),
        new ModRules.Feature("free_camera", "Free camera",
            "fly the editor's camera away from the player's body; without it they edit from where they stand"),
        new ModRules.Feature("carried_items", "Taking from carried boxes",
            "take blocks the printer and easy place need out of bundles, shulker boxes and backpacks the player carries"),
        new ModRules.Feature("placement_hints", "Exact placement",
            "let easy place and the printer tell the server which way a block they place faces, so it lands right without turning the player's view"),
        new ModRules.Feature("excavator", "Excavator",
            "break the blocks a build wants gone near the player on its own, the printer's opposite"),
        new ModRules.Feature("invites", "Invites",
            "invite another player on this server by name to build a shared build together, without passing a code")
    ), List.of(
        new ModRules.Limit("printer_speed", "Printer speed", "blocks per tick", 16,
            "most blocks the printer places per tick"),
        new ModRules.Limit("printer_range", "Printer range", "blocks", 6,
            "furthest the printer reaches"),
        new ModRules.Limit("paste_max", "Paste size", "blocks", Integer.MAX_VALUE,
            "most blocks one paste may change")
    ));

    /**
     * Its one limit clamps to the range 0 through 20, so 50 becomes 20 and -3 becomes 0.
     */
    public static final ModRules SORTED = new ModRules("sorted", "Sorted", List.of(
        new ModRules.Feature("sort", "Sorting",
            "sort the open chest or the inventory with one click or key"),
        new ModRules.Feature("auto_sort", "Sorting on its own",
            "sort the inventory on pickup, and chests as they open"),
        new ModRules.Feature("quick_stack", "Quick stack",
            "send stacks into the matching chests nearby; also Quick Empty and Pull All"),
        new ModRules.Feature("quick_fill", "Quick fill",
            "top up the stacks the player carries from chests nearby"),
        new ModRules.Feature("auto_scan", "Reading chests in passing",
            "open containers within reach to see what's in them as the player walks past"),
        new ModRules.Feature("find_items", "Highlights through walls",
            "show the chests that hold a searched item through walls")
    ), List.of(
        new ModRules.Limit("clicks_per_tick", "Click speed", "clicks per tick", 20,
            "most inventory clicks Sorted makes per tick, for anti-cheat that counts them")
    ));

    /**
     * It declares free_camera as BuildPrint does, but it is not in ALL, so a bare free_camera spec
     * resolves to BuildPrint alone; with no limits, no limit spec can name it.
     */
    public static final ModRules WILDFORM = new ModRules("wildform", "Wildform", List.of(
        new ModRules.Feature("write_world", "Writing trees into the world",
            "paint forests and place trees straight into the world; painting into a BuildPrint blueprint stays allowed"),
        new ModRules.Feature("free_camera", "Free camera",
            "fly the paint camera away from the player's body; without it they paint from where they stand")
    ), List.of());

    /**
     * Features only: with an empty limits list, Charted appears in neither limits results nor
     * limitSuggestions, and its status block shows no cap lines.
     */
    public static final ModRules CHARTED = new ModRules("charted", "Charted", List.of(
        new ModRules.Feature("cave_view", "Cave view",
            "the map shows the caves around the player"),
        new ModRules.Feature("radar", "Radar",
            "mobs and animals on the map"),
        new ModRules.Feature("radar_players", "Players on the radar",
            "other players on the map"),
        new ModRules.Feature("slime_chunks", "Slime chunks",
            "mark the chunks slimes spawn in"),
        new ModRules.Feature("light_overlay", "Light overlay",
            "mark where mobs can spawn"),
        new ModRules.Feature("teleport", "Teleporting from the map",
            "teleport to a spot or waypoint on the map, for players allowed to use /tp"),
        new ModRules.Feature("locator", "Far players at the map's edge",
            "show which way players beyond the radar are, as heads on the map's edge; only what the game's locator bar shows"),
        new ModRules.Feature("biome_view", "Biome view",
            "color the world map by biome, with the biomes' names, to find one"),
        new ModRules.Feature("search_biomes", "Search: biomes",
            "find biomes the map has seen with the world map's search"),
        new ModRules.Feature("search_blocks", "Search: blocks",
            "find blocks the map has seen with the world map's search"),
        new ModRules.Feature("search_marks", "Search: marks",
            "find what other mods marked on the map, such as structures, with the world map's search")
    ), List.of());

    /**
     * Like Wildform, it is found only by a lookup given an explicit mod list, since the public
     * lookups search ALL.
     */
    public static final ModRules LUSTRE = new ModRules("lustre", "Lustre", List.of(
        new ModRules.Feature("shaders", "Shader packs",
            "draw shader packs at all; off, players see the game's own picture"),
        new ModRules.Feature("own_packs", "Players' own packs",
            "use packs the player picked; off, only the server's offered pack draws, when the player took it"),
        new ModRules.Feature("debug_views", "Pack buffer views",
            "show a pack's buffers on screen, the shadow map among them, which shows what is under the ground")
    ), List.of());

    /** The mods that lookups, suggestions and the admin text cover. */
    public static final List<ModRules> ALL = List.of(
        BUILDPRINT, SORTED, CHARTED
    );

    /** Catalogued, but not listed yet. */
    public static final List<ModRules> UNRELEASED = List.of(
        WILDFORM, LUSTRE
    );

    /**
     * These are resolved once at class load through BUILDPRINT's own lookups. A misspelled id here
     * yields null rather than an error, and moving these lines above BUILDPRINT would throw during
     * class initialization.
     */
    public static final ModRules.Feature BUILDPRINT_PASTE = BUILDPRINT.feature("paste");
    public static final ModRules.Limit BUILDPRINT_PASTE_MAX = BUILDPRINT.limit("paste_max");
    public static final ModRules.Feature BUILDPRINT_CARRIED_ITEMS = BUILDPRINT.feature("carried_items");
    public static final ModRules.Feature BUILDPRINT_PLACEMENT_HINTS = BUILDPRINT.feature("placement_hints");
    public static final ModRules.Feature BUILDPRINT_EXCAVATOR = BUILDPRINT.feature("excavator");
    public static final ModRules.Feature BUILDPRINT_INVITES = BUILDPRINT.feature("invites");

    /** The listed mod with this id, or null when there is none. */
    public static ModRules mod(String id) {
        // Searches only ALL, so an unreleased mod's id returns null here.
        return mod(id, ALL);
    }

    private static ModRules mod(String id, List<ModRules> mods) {
        // Normalizing lets " BuildPrint " or "BUILDPRINT" match buildprint; a null id matches no
        // mod.
        String key = ModRules.normalize(id);
        for (ModRules m : mods) {
            if (m.modId().equals(key)) {
                return m;
            }
        }
        return null;
    }

    /** A feature, held together with the mod it belongs to. */
    public record FeatureRef(ModRules mod, ModRules.Feature feature) {
        /** The mod's id, a dot and the feature's id. */
        public String key() {
            // For buildprint and paste this is buildprint.paste, the same text featureSuggestions
            // offers.
            return mod.modId() + "." + feature.id();
        }
    }

    /**
     * A limit held together with its mod; key gives the dotted form, such as
     * sorted.clicks_per_tick.
     */
    public record LimitRef(ModRules mod, ModRules.Limit limit) {
        public String key() {
            return mod.modId() + "." + limit.id();
        }
    }

    /**
     * The features a spec names. A spec is a mod's id and a dot and the
     * feature's id — {@code buildprint.paste} — or a bare feature id such as
     * {@code auto_rotate}, which names every mod that declares one of that
     * name. A dotted spec names only the mod before the dot.
     */
    public static List<FeatureRef> features(String spec) {
        return features(spec, ALL);
    }

    /**
     * Takes the mod list as a parameter, so code in this package can resolve specs against a list
     * other than ALL, such as UNRELEASED.
     */
    static List<FeatureRef> features(String spec, List<ModRules> mods) {
        List<FeatureRef> out = new ArrayList<>();
        // A null spec becomes empty and falls through to the bare loop, where it matches no
        // feature and yields an empty list.
        String s = spec == null ? "" : spec.trim();
        // Splits at the first dot: buildprint.paste gives mod buildprint and feature paste, while
        // a.b.c looks for feature b.c in mod a and so finds nothing.
        int dot = s.indexOf('.');
        if (dot >= 0) {
            ModRules mod = mod(s.substring(0, dot), mods);
            ModRules.Feature f = mod == null ? null : mod.feature(s.substring(dot + 1));
            if (f != null) {
                out.add(new FeatureRef(mod, f));
            }
            // A dotted spec returns here with one ref or none, and never searches the other mods.
            return out;
        }
        // A bare id yields one ref per mod that declares it, in list order, which is the order the
        // change messages name the mods in. Callers must check for an empty result before passing
        // it to featureChanged, which reads the first entry.
        for (ModRules mod : mods) {
            ModRules.Feature f = mod.feature(s);
            if (f != null) {
                out.add(new FeatureRef(mod, f));
            }
        }
        return out;
    }

    /** The limits a spec names, dotted or bare exactly as features are. */
    public static List<LimitRef> limits(String spec) {
        // Mirrors features, but always searches ALL through the public mod lookup and takes no mod
        // list.
        List<LimitRef> out = new ArrayList<>();
        String s = spec == null ? "" : spec.trim();
        int dot = s.indexOf('.');
        if (dot >= 0) {
            ModRules mod = mod(s.substring(0, dot));
            ModRules.Limit l = mod == null ? null : mod.limit(s.substring(dot + 1));
            if (l != null) {
                out.add(new LimitRef(mod, l));
            }
            return out;
        }
        for (ModRules mod : ALL) {
            ModRules.Limit l = mod.limit(s);
            if (l != null) {
                out.add(new LimitRef(mod, l));
            }
        }
        return out;
    }

    /**
     * Feature specs for tab completion: every feature dotted, and the bare id
     * once where more than one mod shares it.
     */
    public static List<String> featureSuggestions() {
        List<String> out = new ArrayList<>();
        for (ModRules mod : ALL) {
            for (ModRules.Feature f : mod.features()) {
                out.add(mod.modId() + "." + f.id());
                // features re-resolves the bare id across ALL. When more than one mod declares it,
                // the bare id is added once, right after the first mod's dotted entry. Among the
                // ids shown in ALL none is shared, so only dotted specs come out.
                if (features(f.id()).size() > 1 && !out.contains(f.id())) {
                    out.add(f.id());
                }
            }
        }
        return out;
    }

    /**
     * Gives only dotted specs, one per limit in ALL: buildprint.printer_speed,
     * buildprint.printer_range, buildprint.paste_max and sorted.clicks_per_tick. Bare limit ids
     * still resolve through limits but are never suggested.
     */
    public static List<String> limitSuggestions() {
        List<String> out = new ArrayList<>();
        for (ModRules mod : ALL) {
            for (ModRules.Limit l : mod.limits()) {
                out.add(mod.modId() + "." + l.id());
            }
        }
        return out;
    }
}
