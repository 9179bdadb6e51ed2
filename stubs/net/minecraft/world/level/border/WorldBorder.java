// Stand-in for Minecraft's WorldBorder (the game is not rebuilt): a square around the world's centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public final class WorldBorder {
    private double size = 59_999_968;

    public void setSize(double size) { this.size = size; }

    public boolean isWithinBounds(double x, double z) {
        return x >= -size / 2 && x < size / 2 && z >= -size / 2 && z < size / 2;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1.0, pos.getZ() + 1.0);
    }
}
