// Stand-in for NeoForge's Dist (the loader is not rebuilt): which side a mod class loads on.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
