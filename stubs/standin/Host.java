// Part of the stand-in host: a server in a folder with the mod loaded as its loader would, players, ticks and the console.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

public final class Host {
    /** The two loaders the mod runs on. */
    public enum Loader { FABRIC, NEOFORGE }

    private static Host current;

    private final Path folder;
    private final Set<String> mods = new HashSet<>();
    private final Network network = new Network();
    private final MinecraftServer server;
    private final Side side;
    /** Gives each player name its id on this server, and another on the next. */
    private final String salt = UUID.randomUUID().toString();

    private Host(Loader loader, Path folder, List<String> otherMods) {
        this.folder = folder;
        this.server = new MinecraftServer(folder);
        this.side = loader == Loader.FABRIC ? new FabricSide() : new NeoForgeSide();
        mods.add("telrario_policy");
        mods.addAll(otherMods);
    }

    /** Starts a server in the folder with the mod loaded by the loader; otherMods are reported loaded too. */
    public static Host start(Loader loader, Path folder, String... otherMods) throws Exception {
        Host host = new Host(loader, folder, List.of(otherMods));
        current = host;
        Mixins.clear();
        host.side.load(host);
        host.side.started(host.server);
        return host;
    }

    public static Host current() { return current; }

    public MinecraftServer server() { return server; }

    public Network network() { return network; }

    public Path configDir() { return folder.resolve("config"); }

    public boolean isModLoaded(String id) { return mods.contains(id); }

    /**
     * A player joins with an operator level (0 for none), a game mode and the channels its client
     * registers, in the loader's order of events.
     */
    public Client join(String name, int opLevel, GameType mode, String... channels) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                UUID.nameUUIDFromBytes((salt + name).getBytes()), name, mode, opLevel);
        player.connection = new ServerGamePacketListenerImpl(player, network::encode);
        server.getPlayerList().getPlayers().add(player);
        server.overworld().getChunkSource().tick();
        side.join(server, player, identifiers(channels));
        server.runTasks();
        return new Client(this, player.connection);
    }

    void announce(ServerPlayer player, String... channels) {
        side.announce(server, player, identifiers(channels));
        server.runTasks();
    }

    private static List<Identifier> identifiers(String... channels) {
        List<Identifier> out = new ArrayList<>();
        for (String c : channels) out.add(Identifier.parse(c));
        return out;
    }

    void leave(ServerPlayer player) {
        player.disconnect();
        server.getPlayerList().getPlayers().remove(player);
        side.leave(server, player);
    }

    void respawn(ServerPlayer old) {
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getUUID(), old.getName().getString(),
                old.gameMode(), old.getPermissionLevel());
        fresh.connection = old.connection;
        old.connection.player = fresh;
        List<ServerPlayer> list = server.getPlayerList().getPlayers();
        list.set(list.indexOf(old), fresh);
        side.respawn(old, fresh);
    }

    void changeDimension(ServerPlayer player, ServerLevel to) {
        ServerLevel from = player.level();
        player.setLevel(to);
        to.getChunkSource().tick();
        side.changedDimension(player, from, to);
    }

    /** Runs the server n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer(() -> side.endTick(server));
    }

    /** Runs a line as a console command and gives back its answers as plain text, one line each. */
    public List<String> console(String line) {
        List<String> out = new ArrayList<>();
        run(line, server.createCommandSourceStack(c -> out.add(c.getString())), out::add);
        return out;
    }

    /** What Tab offers for a partly typed console line. */
    public List<String> complete(String partial) {
        var source = server.createCommandSourceStack(c -> { });
        var dispatcher = server.getCommandDispatcher();
        List<String> out = new ArrayList<>();
        for (Suggestion s : dispatcher.getCompletionSuggestions(dispatcher.parse(partial, source)).join().getList())
            out.add(s.getText());
        return out;
    }

    /** Runs a command line as the source; a line that doesn't parse goes to failure. */
    static void run(String line, CommandSourceStack source, Consumer<String> failure) {
        try {
            source.getServer().getCommandDispatcher().execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            failure.accept(e.getMessage());
        }
        source.getServer().runTasks();
    }

    /** What a loader does around the mod, in its own events. */
    interface Side {
        void load(Host host) throws Exception;

        void started(MinecraftServer server);

        void join(MinecraftServer server, ServerPlayer player, List<Identifier> channels);

        /** The client names more channels it can receive. */
        void announce(MinecraftServer server, ServerPlayer player, List<Identifier> channels);

        void leave(MinecraftServer server, ServerPlayer player);

        void endTick(MinecraftServer server);

        void respawn(ServerPlayer old, ServerPlayer fresh);

        void changedDimension(ServerPlayer player, ServerLevel from, ServerLevel to);
    }
}
