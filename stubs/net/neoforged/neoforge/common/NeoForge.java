// Stand-in for NeoForge's NeoForge class (the loader is not rebuilt): the game's event bus, a real bus made anew for each server.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
