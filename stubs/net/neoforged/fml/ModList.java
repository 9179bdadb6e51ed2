// Stand-in for NeoForge's ModList (the loader is not rebuilt): which mods are loaded.
package net.neoforged.fml;

import standin.Host;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String id) { return Host.current().isModLoaded(id); }
}
