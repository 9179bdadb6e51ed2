// Stand-in for Minecraft's MinecraftServer (the game is not rebuilt): levels, players, commands and the tick, in a folder.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path folder;
    private final PlayerList players = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final long[] tickTimes = new long[100];
    private int tickCount;

    public MinecraftServer(Path folder) {
        this.folder = folder;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END))
            levels.put(key, new ServerLevel(this, key));
    }

    /** A place in the world folder, {@code world/} under the server's folder. */
    public Path getWorldPath(LevelResource resource) {
        return folder.resolve("world").resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() { return players; }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() { return commands; }

    /** The console: every permission, its answers handed to output. */
    public CommandSourceStack createCommandSourceStack(Consumer<Component> output) {
        return new CommandSourceStack(null, this, 4, output);
    }

    public int getTickCount() { return tickCount; }

    public long getAverageTickTimeNanos() {
        long sum = 0;
        for (long t : tickTimes) sum += t;
        return sum / tickTimes.length;
    }

    /** Runs the task on the server thread at the next chance: after the current packet or tick step. */
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One tick: queued tasks, chunk loading, then what runs at the tick's end. */
    public void tickServer(Runnable endOfTick) {
        long start = System.nanoTime();
        tickCount++;
        runTasks();
        for (ServerLevel level : levels.values()) level.getChunkSource().tick();
        endOfTick.run();
        runTasks();
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }
}
