// Stand-in for Minecraft's ResourceKey (the game is not rebuilt): a typed name in a registry.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(Identifier.parse("minecraft:root"), id);
    }
}
