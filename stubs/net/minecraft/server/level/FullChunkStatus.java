// Stand-in for Minecraft's FullChunkStatus (the game is not rebuilt): how far a loaded chunk is running.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING;

    public boolean isOrAfter(FullChunkStatus other) { return ordinal() >= other.ordinal(); }
}
