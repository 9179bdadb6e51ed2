// Stand-in for Minecraft's ChunkPos (the game is not rebuilt): a 16 by 16 column of the world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public final class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static ChunkPos of(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }

    /** x in the low 32 bits, z in the high 32 bits. */
    public static long pack(BlockPos pos) { return of(pos).toLong(); }

    public long toLong() { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    @Override public int hashCode() { return Long.hashCode(toLong()); }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
