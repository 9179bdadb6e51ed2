// Stand-in for Minecraft's LevelLightEngine (the game is not rebuilt; no light is computed).
package net.minecraft.world.level.lighting;

public final class LevelLightEngine {
}
