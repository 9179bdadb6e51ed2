// Stand-in for NeoForge's FMLPaths (the loader is not rebuilt): the server's folders.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import standin.Host;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() { return Host.current().configDir(); }
}
