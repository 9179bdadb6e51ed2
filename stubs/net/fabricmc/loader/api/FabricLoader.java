// Stand-in for Fabric Loader's FabricLoader (the loader is not rebuilt): the config folder and which mods are loaded.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import standin.Host;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return Host.current().configDir(); }

    public boolean isModLoaded(String id) { return Host.current().isModLoaded(id); }
}
