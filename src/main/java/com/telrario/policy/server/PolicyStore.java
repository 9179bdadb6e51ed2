package com.telrario.policy.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.ModRules;
import com.telrario.policy.common.Policy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Reads and writes the one file. Anything parseable becomes the rules; a file that won't read is
 * reported in the log and everything is allowed.
 */
public final class PolicyStore {

    /**
     * A top-level key beside the mod sections, like "message".
     */
    static final String MAP_MOD_IDS = "map_mod_ids";

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private final Path file;
    private final Path oldFile;
    private final Logger log;

    PolicyStore(Path file, Path oldFile, Logger log) {
        this.file = file;
        this.oldFile = oldFile;
        this.log = log;
    }

    /** Where the rules live on disk. */
    Path file() { return file; }

    /**
     * Reads the file, or writes a new one with everything allowed. Unknown mods and rules are logged
     * and ignored.
     *
     * <p>A file that won't read allows everything.
     *
     * <p>A file by the old name, and no file by this one, holds BuildPrint Policy's rules; they are
     * moved over.
     */
    Policy load() {
        // Migration runs only when the new file is absent, so a leftover old file never replaces
        // current rules.
        if (!Files.exists(file) && Files.exists(oldFile)) return migrate();

        Policy policy = new Policy();
        // First start: the defaults are written so there is a file to edit.
        if (!Files.exists(file)) {
            save(policy);
            log.info("TelraRio Policy: wrote {} with everything allowed. Turn features off there or with /vspolicy.", file);
            return policy;
        }
        try {
            // A root that isn't an object throws and lands in the catch below. Nothing is saved in
            // that case, so the broken file stays for fixing.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // The two keys live beside the mods, so they're claimed before the mod lookup, or
                // every save would log two things of its own making.
                if (entry.getKey().equals("message") || entry.getKey().equals(MAP_MOD_IDS)) continue;
                ModRules mod = Catalog.mod(entry.getKey());
                // A known mod id whose value isn't an object is logged and skipped the same way.
                if (mod == null || !entry.getValue().isJsonObject()) {
                    log.warn("TelraRio Policy: unknown mod '{}' in {}, ignored", entry.getKey(), file);
                    continue;
                }
                readMod(policy, mod, entry.getValue().getAsJsonObject());
            }
            JsonElement message = root.get("message");
            // A missing or non-primitive note becomes "".
            policy.setMessage(message != null && message.isJsonPrimitive() ? message.getAsString() : "");
            // A missing or non-primitive key leaves it on.
            JsonElement mapIds = root.get(MAP_MOD_IDS);
            // getAsBoolean on a primitive keeps it on only for true or "true"; a number such as 1
            // turns it off.
            policy.setMapModIds(mapIds == null || !mapIds.isJsonPrimitive() || mapIds.getAsBoolean());
        } catch (IOException | RuntimeException e) {
            log.error("TelraRio Policy: could not read {}, allowing everything until it's fixed: {}", file, e.toString());
            return new Policy();
        }
        // Rewrites the file in full shape: every catalog mod and rule present, unknown entries
        // dropped.
        save(policy);
        return policy;
    }

    /** One mod's worth of the file, features and limits both. Unknown names are logged, not read. */
    private void readMod(Policy policy, ModRules mod, JsonObject section) {
        // A mod with no "features" object keeps the Policy defaults for all of its features.
        if (section.has("features") && section.get("features").isJsonObject()) {
            for (Map.Entry<String, JsonElement> f : section.getAsJsonObject("features").entrySet()) {
                ModRules.Feature feature = mod.feature(f.getKey());
                if (feature == null) {
                    log.warn("TelraRio Policy: unknown {} feature '{}' in {}, ignored",
                            mod.modId(), f.getKey(), file);
                    continue;
                }
                // A value that isn't a boolean reads as allowed.
                policy.setAllowed(mod, feature, readBool(f.getValue(), true));
            }
        }
        if (section.has("limits") && section.get("limits").isJsonObject()) {
            for (Map.Entry<String, JsonElement> l : section.getAsJsonObject("limits").entrySet()) {
                ModRules.Limit limit = mod.limit(l.getKey());
                if (limit == null) {
                    log.warn("TelraRio Policy: unknown {} limit '{}' in {}, ignored",
                            mod.modId(), l.getKey(), file);
                    continue;
                }
                // A value that isn't a number reads as 0.
                policy.setLimit(mod, limit, readInt(l.getValue()));
            }
        }
    }

    /**
     * Reads BuildPrint Policy's flat rules into this mod's layout, saves them, and renames the old file
     * to {@code .moved} so it isn't read again.
     */
    private Policy migrate() {
        // Only BuildPrint's rules come over; every other mod stays at its defaults.
        Policy policy = new Policy();
        ModRules bp = Catalog.BUILDPRINT;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(oldFile, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // The old file kept its features at the top level.
            JsonObject section = new JsonObject();
            // The old top-level features are wrapped in a section so readMod can read them like a
            // current file.
            if (root.has("features")) section.add("features", root.get("features"));
            readMod(policy, bp, section);
            // The old flat keys map onto the three limits. A missing key gives 0 through readInt.
            policy.setLimit(bp, bp.limit("printer_speed"), readInt(root.get("printer_max_blocks_per_tick")));
            policy.setLimit(bp, bp.limit("printer_range"), readInt(root.get("printer_max_range")));
            policy.setLimit(bp, bp.limit("paste_max"), readInt(root.get("paste_max_blocks")));
            JsonElement message = root.get("message");
            policy.setMessage(message != null && message.isJsonPrimitive() ? message.getAsString() : "");
            // The old file stays until the new one is written, so a failed save migrates again next start.
            if (!save(policy)) return policy;
            // REPLACE_EXISTING, so a .moved file left by an earlier run doesn't stop the rename.
            Files.move(oldFile, oldFile.resolveSibling(oldFile.getFileName() + ".moved"),
                    StandardCopyOption.REPLACE_EXISTING);
            log.info("TelraRio Policy: moved BuildPrint Policy's rules from {} into {}", oldFile, file);
            return policy;
        } catch (IOException | RuntimeException e) {
            log.error("TelraRio Policy: could not read {}, allowing everything until it's fixed: {}", oldFile, e.toString());
            return new Policy();
        }
    }

    boolean save(Policy policy) {
        JsonObject root = new JsonObject();
        for (ModRules mod : Catalog.ALL) { // not the policy's own map, so every mod is written out whether or not a rule has been set yet
            JsonObject features = new JsonObject();
            for (ModRules.Feature f : mod.features()) features.addProperty(f.id(), policy.allows(mod, f));
            JsonObject section = new JsonObject();
            section.add("features", features);
            // Mods with no limits get no "limits" key at all.
            if (!mod.limits().isEmpty()) {
                JsonObject limits = new JsonObject();
                for (ModRules.Limit l : mod.limits()) limits.addProperty(l.id(), policy.limit(mod, l));
                section.add("limits", limits);
            }
            root.add(mod.modId(), section);
        }
        root.addProperty("message", policy.message());
        root.addProperty(MAP_MOD_IDS, policy.mapModIds());
        try {
            // The config folder may not exist yet on first start.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            // The server keeps what it already had in memory.
            log.error("TelraRio Policy: could not save {}: {}", file, e.toString());
            return false;
        }
    }

    /**
     * Only a JSON boolean counts; the string "false" gives the fallback.
     */
    private static boolean readBool(JsonElement e, boolean fallback) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : fallback;
    }

    /** The number, or 0 for anything that isn't one. */
    private static int readInt(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : 0;
    }
}
