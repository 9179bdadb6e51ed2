// Part of the stand-in host: a joined player's client, as a test or a try drives it: what it sends, does and receives.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;

public final class Client {
    private final Host host;
    private final ServerGamePacketListenerImpl connection;

    Client(Host host, ServerGamePacketListenerImpl connection) {
        this.host = host;
        this.connection = connection;
    }

    /** The player on the server; a respawn makes a new one. */
    public ServerPlayer player() { return connection.player; }

    /** Sends bytes on a channel, as the client mod would. */
    public void send(String channel, byte[] data) {
        host.network().deliver(player(), Identifier.parse(channel), data);
        host.server().runTasks();
    }

    /** Every payload received on a channel, oldest first, as its bytes. */
    public List<byte[]> received(String channel) {
        List<byte[]> out = new ArrayList<>();
        for (Object o : connection.inbox)
            if (o instanceof ServerGamePacketListenerImpl.Sent s && s.channel().toString().equals(channel)) out.add(s.data());
        return out;
    }

    /** The game's own packets of one kind that were received. */
    public <T> List<T> packets(Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (Object o : connection.inbox) if (kind.isInstance(o)) out.add(kind.cast(o));
        return out;
    }

    public void clearInbox() { connection.inbox.clear(); }

    /** The chat lines received, as plain text. */
    public List<String> chat() {
        List<String> out = new ArrayList<>();
        for (Component c : connection.chat) out.add(c.getString());
        return out;
    }

    /** Runs a command as this player; gives back the chat lines it answered with. */
    public List<String> command(String line) {
        int before = connection.chat.size();
        Host.run(line, player().createCommandSourceStack(), s -> player().sendSystemMessage(Component.literal(s)));
        return chat().subList(before, connection.chat.size());
    }

    /** Clicks a slot of the open menu. */
    public void click(int slot, int button, ContainerInput input) {
        player().containerMenu.clicked(slot, button, input, player());
        host.server().runTasks();
    }

    /** Places the block item held, at pos, as if the face of a neighbour was clicked. */
    public boolean place(Item item, BlockPos pos, Direction face) {
        return ((BlockItem) item).place(new BlockPlaceContext(player(), player().level(), pos, face));
    }

    /** The client names more channels it can receive, as when a mod's channel opens late. */
    public void announce(String... channels) { host.announce(player(), channels); }

    public void leave() { host.leave(player()); }

    public void respawn() { host.respawn(player()); }

    public void changeDimension(ResourceKey<Level> to) { host.changeDimension(player(), host.server().getLevel(to)); }
}
