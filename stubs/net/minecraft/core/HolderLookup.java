// Stand-in for Minecraft's HolderLookup (the game is not rebuilt): read access to one registry's values by id.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    /** The value registered under an id, or empty when there is none. */
    Optional<T> get(Identifier id);

    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
        /** The lookup for a registry; throws for a registry it doesn't have. */
        <T> RegistryLookup<T> lookupOrThrow(ResourceKey<Registry<T>> key);
    }
}
