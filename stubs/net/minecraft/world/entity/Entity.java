// Stand-in for Minecraft's Entity (the game is not rebuilt): something in a world with a lasting id.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;

    protected Entity(UUID uuid) { this.uuid = uuid; }

    public UUID getUUID() { return uuid; }
}
