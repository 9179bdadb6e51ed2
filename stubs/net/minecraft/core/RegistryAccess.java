// Stand-in for Minecraft's RegistryAccess (the game is not rebuilt): the one set of built-in registries.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILT_IN = new RegistryAccess();

    private RegistryAccess() {}

    @Override
    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<Registry<T>> key) {
        // Only the block registry resolves in this stub, while the game also serves items and its
        // other built-in registries.
        if (key.equals(Registries.BLOCK)) return (HolderLookup.RegistryLookup<T>) lookup(BuiltInRegistries.BLOCK);
        throw new IllegalStateException("Missing registry: " + key.identifier());
    }

    private static <T> HolderLookup.RegistryLookup<T> lookup(Registry<T> registry) {
        return id -> registry.containsKey(id) ? Optional.of(registry.getValue(id)) : Optional.empty();
    }
}
