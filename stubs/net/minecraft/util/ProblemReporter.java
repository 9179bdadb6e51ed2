// Stand-in for Minecraft's ProblemReporter (the game is not rebuilt): where data readers report problems; here none are kept.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
