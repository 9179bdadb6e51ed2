// Stand-in for Minecraft's CommandBuildContext (the game is not rebuilt): the registries commands may read.
package net.minecraft.commands;

public final class CommandBuildContext {
}
