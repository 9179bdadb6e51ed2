// Part of the stand-in host: loads the mod as NeoForge's FML does, from neoforge.mods.toml and its @Mod class, and posts NeoForge's events.
package standin;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

final class NeoForgeSide implements Host.Side {
    private static final String TOML = "META-INF/neoforge.mods.toml";

    @Override public void load(Host host) throws Exception {
        // The bus is replaced on each load so a new host starts with no listeners; in NeoForge
        // this bus is a final field built once.
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        IEventBus modBus = BusBuilder.builder().build();
        URI toml = getClass().getClassLoader().getResource(TOML).toURI();
        String text;
        Class<?> modClass;
        if (toml.getScheme().equals("jar")) {
            try (FileSystem jar = FileSystems.newFileSystem(toml, Map.of())) {
                text = Files.readString(jar.getPath(TOML), StandardCharsets.UTF_8);
                modClass = find(jar.getPath("/"), first("modId", text));
            }
        } else {
            Path file = Path.of(toml);
            text = Files.readString(file, StandardCharsets.UTF_8);
            modClass = find(file.getParent().getParent(), first("modId", text));
        }
        for (String config : values("config", text)) Mixins.load(config);
        construct(modClass, modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(host.server().getCommandDispatcher()));
    }

    private static String first(String key, String toml) {
        List<String> values = values(key, toml);
        if (values.isEmpty()) throw new IllegalStateException("no " + key + " in " + TOML);
        return values.get(0);
    }

    /** Every quoted value of a key, in file order. */
    private static List<String> values(String key, String toml) {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        List<String> out = new ArrayList<>();
        while (m.find()) out.add(m.group(1));
        return out;
    }

    /** The class marked {@code @Mod(modId)} among the classes beside the toml, as FML scans for it. */
    private static Class<?> find(Path root, String modId) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(p).toString().replace('\\', '/').replace('/', '.');
                Class<?> c = Class.forName(name.substring(0, name.length() - ".class".length()), false, NeoForgeSide.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(Dist.DEDICATED_SERVER)) return c;
            }
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class");
    }

    /** FML hands the constructor what it asks for: the mod bus, the side. */
    private static void construct(Class<?> modClass, IEventBus modBus) throws Exception {
        Constructor<?> ctor = modClass.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> want = ctor.getParameterTypes()[i];
            // Any parameter other than the bus or Dist gets null here, where FML would also supply
            // the ModContainer.
            args[i] = want == IEventBus.class ? modBus : want == Dist.class ? Dist.DEDICATED_SERVER : null;
        }
        ctor.newInstance(args);
    }

    @Override public void started(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** The client's channels are known at login, before PlayerLoggedInEvent. */
    @Override public void join(MinecraftServer server, ServerPlayer player, List<Identifier> channels) {
        announce(server, player, channels);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** NeoForge posts no event for channels named later; the mod looks for them itself. */
    @Override public void announce(MinecraftServer server, ServerPlayer player, List<Identifier> channels) {
        player.connection.channels.addAll(channels);
    }

    @Override public void leave(MinecraftServer server, ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override public void endTick(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override public void respawn(ServerPlayer old, ServerPlayer fresh) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
    }

    @Override public void changedDimension(ServerPlayer player, ServerLevel from, ServerLevel to) {
        // from and to are ignored here; NeoForge's event also carries the two dimension keys.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
    }
}
