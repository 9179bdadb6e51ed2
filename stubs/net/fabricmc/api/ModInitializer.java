// Stand-in for Fabric's ModInitializer (the loader is not rebuilt): a mod's main entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
