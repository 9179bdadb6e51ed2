// Stand-in for Minecraft's CommandSourceStack (the game is not rebuilt): who runs a command, and where its answers go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public final class CommandSourceStack {
    private final Entity entity;
    private final MinecraftServer server;
    private final int permission;
    private final Consumer<Component> output;

    /** entity is null for the console; output receives every answer. */
    public CommandSourceStack(Entity entity, MinecraftServer server, int permission, Consumer<Component> output) {
        this.entity = entity;
        this.server = server;
        this.permission = permission;
        this.output = output;
    }

    public Entity getEntity() { return entity; }

    public MinecraftServer getServer() { return server; }

    public boolean hasPermission(int level) { return permission >= level; }

    /** broadcast would echo the answer to the other operators; the stand-in answers the source only. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        MutableComponent red = Component.literal("").append(message);
        output.accept(red.withStyle(ChatFormatting.RED));
    }
}
